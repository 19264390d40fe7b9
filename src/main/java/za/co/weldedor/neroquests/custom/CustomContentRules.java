/*
 * Validates the object references of a custom quest's objectives and rewards against a
 * ContentLookup, returning the first failure as an EditResult error, or empty when all pass. Both
 * public methods walk their list in order and stop at the first problem, so at most one error is
 * reported per call. The error's position argument is the 1-based list index. Objective checks
 * funnel through missing, which builds the shared target-not-found error, while reward checks use
 * a separate message key for each kind of problem.
 */
package za.co.weldedor.neroquests.custom;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.objective.CollectItemObjective;
import za.co.weldedor.neroquests.quest.objective.CraftItemObjective;
import za.co.weldedor.neroquests.quest.objective.CustomEventObjective;
import za.co.weldedor.neroquests.quest.objective.EntityTarget;
import za.co.weldedor.neroquests.quest.objective.GateOpenObjective;
import za.co.weldedor.neroquests.quest.objective.ItemTarget;
import za.co.weldedor.neroquests.quest.objective.KillEntityObjective;
import za.co.weldedor.neroquests.quest.objective.QuestCompleteObjective;
import za.co.weldedor.neroquests.quest.objective.ReachDimensionObjective;
import za.co.weldedor.neroquests.quest.objective.VisitStructureObjective;
import za.co.weldedor.neroquests.quest.reward.CurrencyReward;
import za.co.weldedor.neroquests.quest.reward.ItemReward;
import za.co.weldedor.neroquests.quest.reward.LootTableReward;

/**
 * Checks that the objects a custom quest's objectives and rewards reference
 * exist. Pure and server-context-free: driven entirely by a {@link ContentLookup}.
 */
public final class CustomContentRules {
    private CustomContentRules() {}

    /** Every objective's object references, or the FIRST one that fails. A position-1-based message names it. */
    public static Optional<EditResult> objectives(List<ObjectiveSpec> objectives, ContentLookup lookup) {
        // The index stays 0-based here; missing adds one when formatting, so the third objective
        // is reported as 3.
        for (int i = 0; i < objectives.size(); i++) {
            Optional<EditResult> failure = objective(objectives.get(i), i, lookup);
            if (failure.isPresent()) {
                return failure;
            }
        }
        return Optional.empty();
    }

    private static Optional<EditResult> objective(ObjectiveSpec objective, int index, ContentLookup lookup) {
        // Each branch picks the one reference its objective type carries and returns that check's
        // result directly, so later branches are only reached for other types.
        if (objective instanceof CollectItemObjective collect) {
            return item(collect.selector(), index, lookup);
        }
        if (objective instanceof CraftItemObjective craft) {
            return item(craft.selector(), index, lookup);
        }
        if (objective instanceof KillEntityObjective kill) {
            EntityTarget selector = kill.selector();
            if (selector.entity().isPresent()) {
                return missing(!lookup.entity(selector.entity().get()), index, selector.entity().get().toString());
            }
            // A selector with neither a specific entity nor a tag always fails, reported with the
            // placeholder ?; tags are shown with a leading #.
            return selector.tag().isPresent()
                    ? missing(!lookup.entityTag(selector.tag().get()), index, "#" + selector.tag().get())
                    : missing(true, index, "?");
        }
        if (objective instanceof ReachDimensionObjective reach) {
            return missing(!lookup.dimension(reach.dimension()), index, reach.dimension().toString());
        }
        if (objective instanceof VisitStructureObjective visit) {
            if (visit.structure().isPresent()) {
                return missing(!lookup.structure(visit.structure().get()), index, visit.structure().get().toString());
            }
            return visit.tag().isPresent()
                    ? missing(!lookup.structureTag(visit.tag().get()), index, "#" + visit.tag().get())
                    : missing(true, index, "?");
        }
        if (objective instanceof GateOpenObjective gate) {
            return missing(!lookup.gate(gate.gate()), index, gate.gate().toString());
        }
        if (objective instanceof CustomEventObjective event) {
            return missing(!lookup.channel(event.channel()), index, event.channel().toString());
        }
        if (objective instanceof QuestCompleteObjective complete) {
            return missing(!lookup.quest(complete.quest()), index, complete.quest().toString());
        }
        // Objective types not matched above have no references checked here and pass.
        return Optional.empty();
    }

    /**
     * Shared by collect and craft objectives: a concrete item id is checked first, and the tag
     * only when no item is set; with neither set, the check fails with ?.
     */
    private static Optional<EditResult> item(ItemTarget target, int index, ContentLookup lookup) {
        if (target.item().isPresent()) {
            return missing(!lookup.item(target.item().get()), index, target.item().get().toString());
        }
        return target.tag().isPresent()
                ? missing(!lookup.itemTag(target.tag().get()), index, "#" + target.tag().get())
                : missing(true, index, "?");
    }

    /**
     * The flag is true when the reference is absent; the message key is the same for every
     * objective kind, with the 1-based position and the printed id as its arguments.
     */
    private static Optional<EditResult> missing(boolean missing, int index, String id) {
        return missing
                ? Optional.of(EditResult.error("message.neroquests.editor.objective.target", Integer.toString(index + 1), id))
                : Optional.empty();
    }

    /**
     * Every reward's references, or the FIRST one that fails: items must exist
     * and fit in one stack, loot tables and currencies must exist, and
     * once-per-world currency rewards are refused.
     */
    public static Optional<EditResult> rewards(List<RewardSpec> rewards, ContentLookup lookup) {
        for (int index = 0; index < rewards.size(); index++) {
            RewardSpec reward = rewards.get(index);
            String position = Integer.toString(index + 1);
            if (reward instanceof ItemReward item) {
                Identifier id = item.item();
                if (!lookup.item(id)) {
                    return Optional.of(EditResult.error("message.neroquests.editor.reward.item", position, id.toString()));
                }
                // Clamped to at least 1 so a lookup reporting 0 or less still accepts a single
                // item; with a max of 64, a count of 65 fails and the message carries 64.
                int max = Math.max(1, lookup.maxStackSize(id));
                if (item.count() > max) {
                    return Optional.of(EditResult.error("message.neroquests.editor.reward.stack", position, Integer.toString(max)));
                }
            } else if (reward instanceof LootTableReward loot) {
                // Loot tables are only checked for existence; their contents are not looked at
                // here.
                if (!lookup.lootTable(loot.table())) {
                    return Optional.of(EditResult.error("message.neroquests.editor.reward.loot_table", position, loot.table().toString()));
                }
            } else if (reward instanceof CurrencyReward currency) {
                // Once-per-world currency rewards are not allowed in custom quests.
                if (currency.oncePerWorld()) {
                    // Checked before the currency lookup, so a once-per-world reward is refused
                    // even when its currency exists.
                    return Optional.of(EditResult.error("message.neroquests.editor.reward.type", position,
                            "once_per_world"));
                }
                if (!lookup.currency(currency.currency())) {
                    return Optional.of(EditResult.error("message.neroquests.editor.reward.currency", position, currency.currency().toString()));
                }
            }
        }
        // Reward types other than item, loot table and currency pass without checks.
        return Optional.empty();
    }
}
