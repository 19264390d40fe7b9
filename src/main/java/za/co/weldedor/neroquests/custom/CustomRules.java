/*
 * Validates editor-authored quests against fixed bounds and the per-call CustomLimits, returning
 * the first problem found as a readable reason, or empty when the quest passes. The violation
 * method is the entry point: it skips non-custom quests, checks scope, gate and text, then hands
 * off to objectives and finally rewards, so the first failing check decides the message and later
 * checks never run. The referencesCustom method is the reverse guard, stopping non-custom quests
 * from naming custom ones. Everything is static and keeps no state between calls.
 */
package za.co.weldedor.neroquests.custom;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestScope;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.objective.CollectItemObjective;
import za.co.weldedor.neroquests.quest.objective.CraftItemObjective;
import za.co.weldedor.neroquests.quest.objective.CustomEventObjective;
import za.co.weldedor.neroquests.quest.objective.GateOpenObjective;
import za.co.weldedor.neroquests.quest.objective.KillEntityObjective;
import za.co.weldedor.neroquests.quest.objective.ManualObjective;
import za.co.weldedor.neroquests.quest.objective.QuestCompleteObjective;
import za.co.weldedor.neroquests.quest.objective.ReachDimensionObjective;
import za.co.weldedor.neroquests.quest.objective.VisitStructureObjective;
import za.co.weldedor.neroquests.quest.reward.CurrencyReward;
import za.co.weldedor.neroquests.quest.reward.ItemReward;
import za.co.weldedor.neroquests.quest.reward.LootTableReward;
import za.co.weldedor.neroquests.quest.reward.XpReward;

/**
 * Server-side rules for custom (editor-authored) quests: which objective and reward types they may use, text bounds,
 * and reward totals checked against the configured {@link CustomLimits}.
 */
public final class CustomRules {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private CustomRules() {}

    /** Objective types a creator may use. Everything else is rejected. */
    public static final Set<Identifier> OBJECTIVE_TYPES = Set.of(
                    CollectItemObjective.TYPE_ID,
                    CraftItemObjective.TYPE_ID,
                    KillEntityObjective.TYPE_ID,
                    ReachDimensionObjective.TYPE_ID,
                    GateOpenObjective.TYPE_ID,
                    QuestCompleteObjective.TYPE_ID,
                    CustomEventObjective.TYPE_ID,
                    VisitStructureObjective.TYPE_ID,
                    ManualObjective.TYPE_ID);

    /** Reward types a creator may use; everything else is rejected, not stripped. */
    public static final Set<Identifier> REWARD_TYPES =
            Set.of(ItemReward.TYPE_ID, LootTableReward.TYPE_ID, XpReward.TYPE_ID, CurrencyReward.TYPE_ID);

    /** Longest event-trigger scope accepted. */
    public static final int EVENT_SCOPE_MAX = 64;

    /**
     * Characters permitted in a {@code custom_event} trigger scope: the identifier grammar plus {@code /}, {@code #}
     * and {@code -}.
     */
    private static final Pattern EVENT_SCOPE = Pattern.compile("[A-Za-z0-9_.:/#-]{1,64}");

    public static boolean eventScopeOk(String scope) {
        // Null is refused before matching, and matches() must cover the whole string, so a scope
        // containing a space fails, and so does a 65-character one.
        return scope != null && EVENT_SCOPE.matcher(scope).matches();
    }

    /** Hard cap on any single item-stack count. */
    public static final int MAX_ITEM_COUNT = 64;

    // --- whole-quest validation --------------------------------------------------------------

    /** Why a custom quest is not acceptable; empty when it is acceptable or not a custom quest. */
    public static Optional<String> violation(Quest quest, CustomLimits limits) {
        // Non-custom quests pass untouched, so a caller can run this over every loaded quest.
        if (quest.source() != QuestSource.CUSTOM) {
            return Optional.empty();
        }
        if (quest.scope() != QuestScope.PLAYER) {
            return Optional.of("custom quests are player-scope only");
        }
        if (quest.visibleGate().isPresent()) {
            return Optional.of("custom quests cannot use visible_gate");
        }
        // The title must be clean, have a visible character, and be at most 64 by
        // TextSanitizer.length; the description below has no visible-character rule, so it may be
        // blank.
        if (!TextSanitizer.isClean(quest.title()) || !TextSanitizer.hasVisible(quest.title()) || TextSanitizer.length(quest.title()) > 64) {
            return Optional.of("title is empty, too long or not sanitised");
        }
        if (!TextSanitizer.isClean(quest.description()) || TextSanitizer.length(quest.description()) > 512) {
            return Optional.of("description is too long or not sanitised");
        }

        // Objectives are checked before rewards, so a quest bad in both reports only its objective
        // problem.
        Optional<String> objectives = objectives(quest.objectives());
        if (objectives.isPresent()) {
            return objectives;
        }
        return rewards(quest.rewards(), limits);
    }

    /** Non-custom quests (spine and imported packs) may never depend on an editor-authored one. */
    public static Optional<String> referencesCustom(Quest quest) {
        // Custom quests are skipped, since custom-to-custom dependencies are not policed here.
        if (quest.source() == QuestSource.CUSTOM) {
            return Optional.empty();
        }
        // Neither a prerequisite nor a quest_complete objective may name a custom quest.
        for (Identifier prerequisite : quest.prerequisites()) {
            // Each prerequisite is classified from its identifier alone; the first custom one
            // found is reported.
            if (QuestSource.of(prerequisite) == QuestSource.CUSTOM) {
                return Optional.of("prerequisite " + prerequisite + " is a custom (editor) quest; spine and pack quests may not depend on one");
            }
        }
        // Only quest_complete objectives can name another quest, so no other objective type is
        // inspected.
        for (ObjectiveSpec objective : quest.objectives()) {
            if (objective instanceof QuestCompleteObjective complete
                    && QuestSource.of(complete.quest()) == QuestSource.CUSTOM) {
                return Optional.of("quest_complete objective names custom (editor) quest "
                        + complete.quest() + "; spine and pack quests may not depend on one");
            }
        }
        return Optional.empty();
    }

    // --- objectives --------------------------------------------------------------------------

    public static Optional<String> objectives(List<ObjectiveSpec> objectives) {
        // Refusing an empty list means every accepted custom quest has at least one objective.
        if (objectives.isEmpty()) {
            return Optional.of("no objectives");
        }
        if (objectives.size() > CustomLimits.MAX_OBJECTIVES) {
            return Optional.of("more than 12 objectives");
        }
        // Messages use the zero-based index, so the third objective is reported as "objective #2".
        for (int index = 0; index < objectives.size(); index++) {
            ObjectiveSpec objective = objectives.get(index);
            if (!OBJECTIVE_TYPES.contains(objective.typeId())) {
                return Optional.of("objective #" + index + ": type " + objective.typeId() + " is not available to custom quests");
            }
            // Both bounds are inclusive; the message states them as 1 to 1000000.
            int count = objective.target();
            if (count < CustomLimits.MIN_COUNT || count > CustomLimits.MAX_COUNT) {
                return Optional.of("objective #" + index + ": count must be 1 to 1000000");
            }
            // Only manual objectives carry a label, and it gets the same clean, visible and
            // 64-length rules as a title.
            if (objective instanceof ManualObjective manual
                    && (!TextSanitizer.hasVisible(manual.label()) || !TextSanitizer.isClean(manual.label()) || TextSanitizer.length(manual.label()) > 64)) {
                return Optional.of("objective #" + index + ": manual label is empty, too long or not sanitised");
            }
            // An absent scope passes; only a present scope that fails eventScopeOk is refused.
            if (objective instanceof CustomEventObjective event
                    && event.eventScope().filter(scope -> !eventScopeOk(scope)).isPresent()) {
                return Optional.of("objective #" + index
                        + ": event_scope must be 1 to 64 characters of a-z, A-Z, 0-9 and _ . : / # -");
            }
        }
        return Optional.empty();
    }

    // --- rewards -----------------------------------------------------------------------------

    public static Optional<String> rewards(List<RewardSpec> rewards, CustomLimits limits) {
        // There is no minimum, so a quest with no rewards is acceptable, unlike objectives.
        if (rewards.size() > CustomLimits.MAX_REWARDS) {
            return Optional.of("more than 9 rewards");
        }
        // Item and loot-table rewards share one stack budget, while experience and currency get
        // separate totals. For example, two item rewards and one loot table give stacks = 3, which
        // is then compared with limits.maxStacks().
        int stacks = 0;
        long experience = 0;
        long currency = 0;
        for (int index = 0; index < rewards.size(); index++) {
            RewardSpec reward = rewards.get(index);
            // The type check comes before tallying, so an unknown reward type is refused at its
            // index before any total is judged.
            if (!REWARD_TYPES.contains(reward.typeId())) {
                return Optional.of("reward #" + index + ": type " + reward.typeId() + " is not available to custom quests");
            }
            if (reward instanceof ItemReward item) {
                stacks++;
                // A single item above 64 fails right here, at its own index, before the totals are
                // compared.
                if (item.count() > MAX_ITEM_COUNT) {
                    return Optional.of("reward #" + index + ": an item reward is at most one stack");
                }
            } else if (reward instanceof LootTableReward) {
                stacks++;
            } else if (reward instanceof XpReward xp) {
                experience += xp.amount();
            } else if (reward instanceof CurrencyReward money) {
                currency += money.amount();
            }
        }
        // Totals are judged only after the whole list is read, and only a value strictly greater
        // than the limit is refused. For example, XP rewards of 300 and 200 under a maxXp of 500
        // pass, while a total of 501 fails.
        if (stacks > limits.maxStacks()) {
            return Optional.of("more than " + limits.maxStacks() + " item-stack and loot-table rewards");
        }
        if (experience > limits.maxXp()) {
            return Optional.of("more than " + limits.maxXp() + " experience");
        }
        if (currency > limits.maxCurrency()) {
            return Optional.of("more than " + limits.maxCurrency() + " currency");
        }
        return Optional.empty();
    }

}
