package za.co.weldedor.neroquests.custom;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.command.AdminActions;
import za.co.weldedor.neroquests.command.ReloadCheckSections;
import za.co.weldedor.neroquests.data.QuestProgress;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.network.EditorRequests;
import za.co.weldedor.neroquests.network.QuestSync;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.EditorPermissions;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.QuestScope;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.engine.QuestEngine;
import za.co.weldedor.neroquests.quest.objective.ManualObjective;
import za.co.weldedor.neroquests.quest.objective.QuestCompleteObjective;
import za.co.weldedor.neroquests.quest.reward.CurrencyReward;
import za.co.weldedor.neroquests.quest.reward.ItemReward;
import za.co.weldedor.neroquests.quest.reward.LootTableReward;
import za.co.weldedor.neroquests.quest.reward.OwedDelivery;
import za.co.weldedor.neroquests.quest.reward.RewardContext;
import za.co.weldedor.neroquests.quest.reward.XpReward;

/**
 * The server-side entry point for changing custom content.
 *
 * <p>Every public mutator takes the same path through {@link #edit}:
 *
 * <ol>
 *   <li><b>Authorise</b> — the actor is checked against the editor gate and
 *       its burst and per-minute budgets.</li>
 *   <li><b>Stage</b> — the change is applied to a <i>copy</i> of
 *       {@link CustomQuestState}.</li>
 *   <li><b>Refuse unprivileged currency changes</b> — a change to any quest
 *       that pays currency, before or after, needs a privileged actor.</li>
 *   <li><b>Run the loader</b> — the staged model is fed through
 *       {@link QuestDefinitions#preview}. If a quest that loads now, or the
 *       edit's subject, would no longer load, the edit is refused.</li>
 *   <li><b>Commit</b> — the staged copy is adopted and
 *       {@link Change#onCommit()} runs (escrow deposits, refunds).</li>
 *   <li><b>Broadcast</b> — definitions are rebuilt and clients are marked
 *       for resync.</li>
 * </ol>
 *
 * <p>Item rewards may be backed by escrow: copies taken from the author's
 * inventory when the rewards are set, and spent one at a time by
 * {@link #takeEscrow}. Escrow that an edit or a deletion releases is refunded
 * to the quest's creator.
 */
public final class CustomQuests {

    /** The author's burst budget. */
    private static final RateLimiter BURST = EditGate.editorBurst();

    /** The author's per-minute budget. */
    private static final RateLimiter MINUTE = EditGate.editorMinute();

    /** The most prerequisites a quest may name. */
    public static final int MAX_PREREQUISITES = 16;

    /** The lowest/highest accepted chapter order. */
    public static final int MIN_ORDER = -1000;
    public static final int MAX_ORDER = 1000;

    /**
     * Repeat cooldowns in milliseconds, keyed by quest. Rebuilt from the model
     * whenever the custom source is built and read by {@link QuestEngine}'s
     * repeat policy — a cache, not state.
     */
    private static volatile Map<Identifier, Long> repeats = Map.of();

    private CustomQuests() {}

    /** Installs the custom source, the repeat policy, and the reload report. */
    public static void init() {
        QuestDefinitions.setCustomSource(server -> {
            CustomQuestState state = CustomQuestState.get(server);
            // The cache is rebuilt on every build of the custom source, so cooldowns follow each
            // committed edit without a separate refresh.
            repeats = repeatCooldowns(state);
            return CustomContent.build(state);
        });
        QuestEngine.setRepeatPolicy(quest -> {
            Long cooldown = repeats.get(quest);
            // A quest absent from the cache has a cooldown of zero.
            return cooldown == null ? 0L : cooldown;
        });
        ReloadCheckSections.register(CustomQuests::reloadCheckLines);
    }

    /**
     * Clears everything kept statically for a world, so the next world
     * loaded in the same process starts fresh.
     */
    public static void serverStopped() {
        BURST.clear();
        MINUTE.clear();
        CustomRewardPolicy.BUDGET.clear();
        EditorRequests.serverStopped();
        repeats = Map.of();
        CustomContent.reset();
        EditorSync.serverStopped();
    }

    /**
     * Who is acting.
     *
     * <p>An actor built with {@link #of} is checked against
     * {@link EditorPermissions#canAuthor} at every mutation. {@link #admitted}
     * is for a player whose admission was already decided (see
     * {@link CustomQuests#admit}) and is passed to the gate as trusted.
     * {@link #admin} is the administrative override; it is trusted too and
     * counts as privileged for currency rewards.
     *
     * @param server the server whose state is changed
     * @param player the player acting, or {@code null} when there is none
     * @param admin {@code true} for the administrative override
     * @param admitted {@code true} when the player was admitted beforehand
     */
    public record Actor(MinecraftServer server, ServerPlayer player,
            boolean admin, boolean admitted) {

        /** A player whose editor permission is checked at every mutation. */
        public static Actor of(ServerPlayer player) {
            return new Actor(player.level().getServer(), player, false, false);
        }

        /** A player who was already admitted. */
        public static Actor admitted(ServerPlayer player) {
            return new Actor(player.level().getServer(), player, false, true);
        }

        /** The administrative override; {@code player} may be {@code null}. */
        public static Actor admin(MinecraftServer server, ServerPlayer player) {
            return new Actor(server, player, true, false);
        }

        /** Evaluated against the live player, never a cached answer. */
        boolean privileged() {
            // Without the admin flag, privilege is checked on the player each time it is asked. A
            // player whose privilege was revoked mid-session is refused on the next currency edit.
            return admin || EditorPermissions.isPrivileged(player);
        }

        /** The author recorded on creation; empty when no player acts. */
        Optional<UUID> id() {
            return player == null ? Optional.empty() : Optional.of(player.getUUID());
        }
    }

    /**
     * A staged mutation and the side effect that runs only if the staged
     * state is adopted.
     */
    private record Change(EditResult result, Runnable onCommit) {
        static Change of(EditResult result) {
            // A change without side effects commits a no-op runnable, so edit can always run
            // onCommit unconditionally.
            return new Change(result, () -> {});
        }
    }

    // ----------------------------------------------------------- chapters

    /** Appends a chapter after the highest existing order. */
    public static EditResult createChapter(ServerPlayer author, String title, Identifier icon) {
        return createChapter(Actor.of(author), title, icon);
    }

    public static EditResult createChapter(Actor actor, String title, Identifier icon) {
        return edit(actor, null, staged -> {
            CustomLimits limits = CustomLimits.current();
            if (staged.chapters().size() >= limits.maxChapters()) {
                return Change.of(EditResult.error("message.neroquests.editor.cap.chapters",
                        Integer.toString(limits.maxChapters())));
            }
            Optional<EditResult> bad = checkTitle(title);
            // Checks run in order, and only the first failure is reported. An icon problem is
            // shown only when the title is acceptable.
            if (bad.isEmpty()) bad = checkIcon(icon);
            if (bad.isPresent()) return Change.of(bad.get());

            String slug = SlugGenerator.unique(s -> staged.chapters().containsKey(s));
            // Orders start at zero and go one past the highest existing order. For example, orders
            // -5 and 3 give 4, and only negative orders give 0.
            int order = 0;
            for (CustomChapter chapter : staged.chapters().values()) {
                order = Math.max(order, chapter.order() + 1);
            }
            CustomChapter chapter = new CustomChapter(slug, TextSanitizer.clean(title),
                    iconOr(icon, true), Math.min(order, MAX_ORDER), System.currentTimeMillis());
            staged.putChapter(chapter);
            return Change.of(EditResult.ok(chapter.id()));
        });
    }

    /**
     * Renames or reorders a chapter. The id never changes: it is embedded in
     * every quest id beneath it.
     */
    public static EditResult updateChapter(ServerPlayer author, Identifier chapterId,
            String title, Identifier icon, int order) {
        return updateChapter(Actor.of(author), chapterId, title, icon, order);
    }

    public static EditResult updateChapter(Actor actor, Identifier chapterId,
            String title, Identifier icon, int order) {
        return edit(actor, chapterId, staged -> {
            Optional<CustomChapter> found = chapterOf(staged, chapterId);
            if (found.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_chapter",
                        String.valueOf(chapterId)));
            }
            Optional<EditResult> bad = checkTitle(title);
            if (bad.isEmpty()) bad = checkIcon(icon);
            if (bad.isPresent()) return Change.of(bad.get());

            staged.putChapter(found.get().withTitle(TextSanitizer.clean(title),
                    iconOr(icon, true), Math.max(MIN_ORDER, Math.min(MAX_ORDER, order))));
            return Change.of(EditResult.ok(chapterId));
        });
    }

    /**
     * Deletes a chapter <b>together with every quest in it</b>, or not at all.
     *
     * <p>A {@code quest_complete} objective outside the chapter that points
     * at one of its quests refuses the deletion, naming both ends. Deleted
     * ids are removed from the remaining quests' prerequisites. Escrow refunds
     * and progress cleanup for the deleted quests run only once the edit is
     * committed.
     */
    public static EditResult deleteChapter(ServerPlayer author, Identifier chapterId) {
        return deleteChapter(Actor.of(author), chapterId);
    }

    public static EditResult deleteChapter(Actor actor, Identifier chapterId) {
        return edit(actor, chapterId, staged -> {
            Optional<CustomChapter> found = chapterOf(staged, chapterId);
            if (found.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_chapter",
                        String.valueOf(chapterId)));
            }
            List<CustomQuest> doomed = staged.questsOf(found.get().slug());
            // Collecting the ids first lets references between quests of the same chapter pass,
            // since they are deleted together.
            Set<Identifier> ids = new LinkedHashSet<>();
            for (CustomQuest quest : doomed) ids.add(quest.id());

            Optional<EditResult> referenced = referencedFromOutside(staged, ids);
            if (referenced.isPresent()) return Change.of(referenced.get());

            // Quests are removed before prerequisites are pruned and before the chapter itself
            // goes. The pruning therefore only touches survivors, and no quest is left pointing at
            // a missing chapter.
            for (CustomQuest quest : doomed) staged.removeQuest(quest.id());
            dropPrerequisites(staged, ids);
            staged.removeChapter(found.get().slug());
            return new Change(EditResult.ok(chapterId),
                    () -> doomed.forEach(quest -> afterDelete(actor, quest)));
        });
    }

    // ------------------------------------------------------------- quests

    /**
     * Creates a quest in a chapter. The objectives are validated in full
     * before the quest exists.
     */
    public static EditResult createQuest(ServerPlayer author, Identifier chapter, String title,
            List<ObjectiveSpec> objectives, int x, int y) {
        return createQuest(Actor.of(author), chapter, title, objectives, x, y);
    }

    public static EditResult createQuest(Actor actor, Identifier chapterId, String title,
            List<ObjectiveSpec> objectives, int x, int y) {
        return edit(actor, chapterId, staged -> {
            CustomLimits limits = CustomLimits.current();
            Optional<CustomChapter> chapter = chapterOf(staged, chapterId);
            if (chapter.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_chapter",
                        String.valueOf(chapterId)));
            }
            // The quest cap is checked after the chapter lookup, so an unknown chapter is reported
            // first even when the cap is reached.
            if (staged.quests().size() >= limits.maxQuests()) {
                return Change.of(EditResult.error("message.neroquests.editor.cap.quests",
                        Integer.toString(limits.maxQuests())));
            }
            Optional<EditResult> bad = checkTitle(title);
            if (bad.isEmpty() && (!CustomLimits.coordinateOk(x) || !CustomLimits.coordinateOk(y))) {
                bad = Optional.of(coordinatesError());
            }
            if (bad.isPresent()) return Change.of(bad.get());

            List<ObjectiveSpec> clean = new ArrayList<>();
            bad = checkObjectives(actor.server(), gateView(actor), objectives, clean);
            if (bad.isPresent()) return Change.of(bad.get());

            // The slug only has to be free within its chapter.
            String chapterSlug = chapter.get().slug();
            String slug = SlugGenerator.unique(
                    candidate -> staged.questSlugTaken(chapterSlug, candidate));
            // For example, chapter slug "abc" and quest slug "def" give custom:abc/def.
            Identifier id = Identifier.fromNamespaceAndPath("custom",
                    chapterSlug + "/" + slug);
            staged.putQuest(CustomQuest.create(id, chapterSlug, TextSanitizer.clean(title),
                    Quest.DEFAULT_ICON, x, y, clean, actor.id(), System.currentTimeMillis()));
            return Change.of(EditResult.ok(id));
        });
    }

    /** Rewrites a quest's title, description, and icon; the id never changes. */
    public static EditResult updateQuest(ServerPlayer author, Identifier questId, String title,
            String description, Identifier icon) {
        return updateQuest(Actor.of(author), questId, title, description, icon);
    }

    public static EditResult updateQuest(Actor actor, Identifier questId, String title,
            String description, Identifier icon) {
        return edit(actor, questId, staged -> {
            Optional<CustomQuest> found = staged.quest(questId);
            if (found.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_quest",
                        String.valueOf(questId)));
            }
            Optional<EditResult> bad = checkTitle(title);
            // The description is allowed 512 characters, against 64 for the title. Unlike the
            // title, it may be blank.
            if (bad.isEmpty() && TextSanitizer.cleanWithin(description, 512).isEmpty()) {
                bad = Optional.of(EditResult.error("message.neroquests.editor.text.too_long",
                        Integer.toString(512)));
            }
            if (bad.isEmpty()) bad = checkIcon(icon);
            if (bad.isPresent()) return Change.of(bad.get());

            staged.putQuest(found.get().withText(TextSanitizer.clean(title),
                    TextSanitizer.clean(description), iconOr(icon, false),
                    System.currentTimeMillis()));
            return Change.of(EditResult.ok(questId));
        });
    }

    /**
     * Deletes a quest and, once committed, refunds its escrow. Refused
     * outright if another quest's objective still points at it, naming the
     * referrer.
     */
    public static EditResult deleteQuest(ServerPlayer author, Identifier questId) {
        return deleteQuest(Actor.of(author), questId);
    }

    public static EditResult deleteQuest(Actor actor, Identifier questId) {
        return edit(actor, questId, staged -> {
            Optional<CustomQuest> found = staged.quest(questId);
            if (found.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_quest",
                        String.valueOf(questId)));
            }
            Optional<EditResult> referenced = referencedFromOutside(staged, Set.of(questId));
            if (referenced.isPresent()) return Change.of(referenced.get());

            staged.removeQuest(questId);
            // A prerequisite on the deleted quest is removed silently, whereas a quest_complete
            // objective pointing at it blocks the deletion.
            dropPrerequisites(staged, Set.of(questId));
            CustomQuest quest = found.get();
            return new Change(EditResult.ok(questId), () -> afterDelete(actor, quest));
        });
    }

    /** Moves a quest's map node. */
    public static EditResult moveNode(ServerPlayer author, Identifier questId, int x, int y) {
        return moveNode(Actor.of(author), questId, x, y);
    }

    public static EditResult moveNode(Actor actor, Identifier questId, int x, int y) {
        return edit(actor, questId, staged -> {
            Optional<CustomQuest> found = staged.quest(questId);
            if (found.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_quest",
                        String.valueOf(questId)));
            }
            if (!CustomLimits.coordinateOk(x) || !CustomLimits.coordinateOk(y)) {
                return Change.of(coordinatesError());
            }
            staged.putQuest(found.get().withNode(x, y, System.currentTimeMillis()));
            return Change.of(EditResult.ok(questId));
        });
    }

    /**
     * Sets the prerequisites by <b>replacing</b> them. Duplicates are
     * dropped; self-references, unknown quests and cycles are refused.
     */
    public static EditResult setPrerequisites(ServerPlayer author, Identifier questId,
            List<Identifier> prerequisites) {
        return setPrerequisites(Actor.of(author), questId, prerequisites);
    }

    public static EditResult setPrerequisites(Actor actor, Identifier questId,
            List<Identifier> prerequisites) {
        return edit(actor, questId, staged -> {
            Optional<CustomQuest> found = staged.quest(questId);
            if (found.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_quest",
                        String.valueOf(questId)));
            }
            // The LinkedHashSet keeps the first occurrence of each id in its original order. The
            // cap is applied after duplicates are dropped, so 20 entries that reduce to 16 are
            // accepted.
            List<Identifier> unique = new ArrayList<>(new LinkedHashSet<>(prerequisites));
            if (unique.size() > MAX_PREREQUISITES) {
                return Change.of(EditResult.error("message.neroquests.editor.bad_request"));
            }
            // A prerequisite must be a loaded quest visible to the author or a
            // custom quest in the staged model; a refusal naming it is more
            // useful than the loader's "invalid".
            Map<Identifier, Quest> loaded = QuestDefinitions.questsForServer(actor.server());
            Predicate<Identifier> gateOpen = gateView(actor);
            for (Identifier prerequisite : unique) {
                // A self-reference is reported before the unknown-quest check, so a new quest
                // naming itself gets the more specific message.
                if (prerequisite.equals(questId)) {
                    return Change.of(EditResult.error("message.neroquests.editor.prerequisite.self", questId.toString()));
                }
                if (!AuthorVisibility.known(prerequisite, loaded,
                        id -> staged.quest(id).isPresent(), gateOpen)) {
                    return Change.of(EditResult.error("message.neroquests.editor.prerequisite.unknown", prerequisite.toString()));
                }
            }
            // The graph leaves out the subject's current edges, and the proposed ones are passed
            // in separately. Old edges that are being replaced therefore cannot report a false
            // cycle.
            if (CustomGraph.createsCycle(graph(actor.server(), staged, questId), questId, unique)) {
                return Change.of(EditResult.error("message.neroquests.editor.cycle", questId.toString()));
            }
            staged.putQuest(found.get().withPrerequisites(unique, System.currentTimeMillis()));
            return Change.of(EditResult.ok(questId));
        });
    }

    /** Replaces the objectives. At least one is required. */
    public static EditResult setObjectives(ServerPlayer author, Identifier questId,
            List<ObjectiveSpec> objectives) {
        return setObjectives(Actor.of(author), questId, objectives);
    }

    public static EditResult setObjectives(Actor actor, Identifier questId,
            List<ObjectiveSpec> objectives) {
        return edit(actor, questId, staged -> {
            Optional<CustomQuest> found = staged.quest(questId);
            if (found.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_quest",
                        String.valueOf(questId)));
            }
            List<ObjectiveSpec> clean = new ArrayList<>();
            Optional<EditResult> bad = checkObjectives(actor.server(), gateView(actor),
                    objectives, clean);
            if (bad.isPresent()) return Change.of(bad.get());

            // Objectives such as quest_complete are dependency edges too, so
            // they are checked for cycles together with the prerequisites,
            // using the same graph as the prerequisite edit.
            Set<Identifier> deps = new LinkedHashSet<>(found.get().prerequisites());
            // The probe exists only so dependenciesOf can read the new objectives. Its title,
            // description, icon and rewards are placeholders and are never stored.
            Quest probe = new Quest(questId, "", "", Quest.DEFAULT_ICON, List.of(), clean,
                    List.of(), QuestScope.PLAYER, Optional.empty());
            deps.addAll(CustomGraph.dependenciesOf(probe));
            if (CustomGraph.createsCycle(graph(actor.server(), staged, questId), questId, deps)) {
                return Change.of(EditResult.error("message.neroquests.editor.cycle", questId.toString()));
            }
            staged.putQuest(found.get().withObjectives(clean, System.currentTimeMillis()));
            return Change.of(EditResult.ok(questId));
        });
    }

    /**
     * Replaces the rewards and adjusts the item escrow.
     *
     * <p>{@code escrowCopies} is how many copies of each item reward to take
     * from the author's inventory when escrow is enabled. When the existing
     * escrow is kept, the copies are added on top of it and may be zero.
     */
    public static EditResult setRewards(ServerPlayer author, Identifier questId,
            List<RewardSpec> rewards, int escrowCopies) {
        return setRewards(Actor.of(author), questId, rewards, escrowCopies);
    }

    public static EditResult setRewards(Actor actor, Identifier questId,
            List<RewardSpec> rewards, int escrowCopies) {
        return edit(actor, questId, staged -> {
            Optional<CustomQuest> found = staged.quest(questId);
            if (found.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_quest",
                        String.valueOf(questId)));
            }
            CustomQuest existing = found.get();
            CustomLimits limits = CustomLimits.current();

            Optional<EditResult> bad = checkRewards(actor.server(), rewards, limits);
            if (bad.isPresent()) return Change.of(bad.get());

            // Item rewards are compared by position: moving, adding, removing
            // or resizing one counts as a change to the escrowed payout.
            List<RewardSpec> previous = existing.rewards().orElse(List.of());
            // Map equality compares position and reward together. Two identical item rewards that
            // swap places still count as a change.
            boolean itemRewardsChanged = !itemRewards(previous).equals(itemRewards(rewards));
            long now = System.currentTimeMillis();

            // With escrow disabled, existing escrow is kept only while the item
            // payout is unchanged; otherwise it is dropped and refunded on
            // commit.
            if (!limits.escrow()) {
                // Escrow that is switched off is still honoured for quests that already hold it.
                // It is released only when the item payout it was taken for changes.
                if (existing.escrowed() && itemRewardsChanged) {
                    staged.putQuest(existing.withRewards(rewards, List.of(), now));
                    return new Change(EditResult.ok(questId),
                            () -> refund(actor, existing, previous));
                }
                // A quest without escrow gets an empty escrow list, and takeEscrow then pays it
                // freely while escrow stays disabled.
                staged.putQuest(existing.withRewards(rewards,
                        (existing.escrowed() ? existing.escrow() : List.of()), now));
                return Change.of(EditResult.ok(questId));
            }

            // A loot table's contents cannot be escrowed, so it is refused
            // while escrow is enabled.
            for (int index = 0; index < rewards.size(); index++) {
                if (rewards.get(index) instanceof LootTableReward) {
                    return Change.of(EditResult.error("message.neroquests.editor.escrow.loot_table",
                            Integer.toString(index + 1)));
                }
            }

            // The escrow already held survives only when the quest is escrowed
            // and its item rewards are unchanged.
            boolean kept = existing.escrowed() && !itemRewardsChanged;
            // A kept escrow treats a negative copy count as zero, so the edit only adds copies on
            // top of what is held. A new escrow passes the raw value on, and the range check below
            // refuses anything under one.
            int copies = kept ? Math.max(0, escrowCopies) : escrowCopies;

            // A new escrow needs 1..64 copies of every item reward; a kept one
            // may add 0..64.
            boolean depositReward = !itemRewards(rewards).isEmpty();
            // The copy range is enforced only when at least one item reward remains. A reward list
            // made only of experience, currency or nothing skips the check, and escrowCopies is
            // ignored.
            if (depositReward && !kept && (copies < 1 || copies > CustomLimits.MAX_ESCROW_COPIES)) {
                return Change.of(EditResult.error("message.neroquests.editor.escrow.copies",
                        Integer.toString(CustomLimits.MAX_ESCROW_COPIES)));
            }
            if (kept && copies > CustomLimits.MAX_ESCROW_COPIES) {
                return Change.of(EditResult.error("message.neroquests.editor.escrow.copies",
                        Integer.toString(CustomLimits.MAX_ESCROW_COPIES)));
            }

            // The deposit is empty for a kept escrow with zero new copies, or when no item reward
            // remains. In those cases the inventory is not inspected and no player is needed.
            Map<Item, Integer> deposit = depositReward && copies > 0 ? depositOf(rewards, copies) : Map.of();
            if (!deposit.isEmpty()) {
                // A deposit comes from the acting player's inventory, so an admin actor with no
                // player can change rewards only when nothing has to be taken.
                if (actor.player() == null) {
                    return Change.of(EditResult.error("message.neroquests.editor.escrow.no_player"));
                }
                // This only checks that enough is held. Nothing leaves the inventory until the
                // commit step below, so a refusal from the loader or the currency check costs the
                // author nothing.
                Optional<Item> missing = firstMissing(actor.player().getInventory(), deposit);
                if (missing.isPresent()) {
                    return Change.of(EditResult.error("message.neroquests.editor.escrow.missing",
                            BuiltInRegistries.ITEM.getKey(missing.get()).toString()));
                }
            }

            List<Integer> escrow = new ArrayList<>(rewards.size());
            // With no item reward left, the escrow list stays empty. With one, it has exactly one
            // entry per reward position. For example, rewards [item ×2, xp, item ×1] with held [2,
            // 0, 1], kept, and 3 new copies give [5, 0, 4].
            if (depositReward) for (int index = 0; index < rewards.size(); index++) {
                // Item rewards hold what was kept at their position plus the
                // new copies; every other reward holds none.
                boolean item = rewards.get(index) instanceof ItemReward;
                // Reading the old escrow by position is valid only because kept implies the item
                // rewards sit at the same positions as before.
                int held = kept ? existing.escrowAt(index) : 0;
                escrow.add(item ? held + copies : 0);
            }
            staged.putQuest(existing.withRewards(rewards, escrow, now));
            // The refund uses the previous reward list and the existing quest's escrow, because
            // those describe what was actually deposited. Both effects run only after the staged
            // state has been adopted.
            return new Change(EditResult.ok(questId), () -> {
                // Replaced escrow goes back to the creator; the new deposit
                // leaves the author's inventory.
                if (!kept && existing.escrowed()) {
                    refund(actor, existing, previous);
                }
                // The deposit was only computed with a player present. This guard keeps the commit
                // from dereferencing a missing player.
                if (!deposit.isEmpty() && actor.player() != null) {
                    take(actor.player().getInventory(), deposit);
                }
            });
        });
    }

    /** Sets whether and how often a quest can be done again. */
    public static EditResult setRepeatable(ServerPlayer author, Identifier questId,
            boolean repeatable, int cooldownSeconds) {
        return setRepeatable(Actor.of(author), questId, repeatable, cooldownSeconds);
    }

    public static EditResult setRepeatable(Actor actor, Identifier questId,
            boolean repeatable, int cooldownSeconds) {
        return edit(actor, questId, staged -> {
            Optional<CustomQuest> found = staged.quest(questId);
            if (found.isEmpty()) {
                return Change.of(EditResult.error("message.neroquests.editor.unknown_quest",
                        String.valueOf(questId)));
            }
            // The cooldown is validated only for a repeatable quest. For a non-repeatable one, any
            // value is stored, and the repeat cache ignores it.
            if (repeatable && !CustomLimits.cooldownOk(cooldownSeconds)) {
                return Change.of(EditResult.error("message.neroquests.editor.cooldown",
                        Integer.toString(CustomLimits.MIN_COOLDOWN_SECONDS),
                        Integer.toString(CustomLimits.MAX_COOLDOWN_SECONDS)));
            }
            staged.putQuest(found.get().withRepeat(repeatable, cooldownSeconds,
                    System.currentTimeMillis()));
            return Change.of(EditResult.ok(questId));
        });
    }

    // ------------------------------------------------------ the one gate

    /**
     * The single path every mutation takes; see the class comment for its
     * stages.
     */
    private static EditResult edit(Actor actor, Identifier subject,
            Function<CustomQuestState, Change> mutation) {
        MinecraftServer server = actor.server();
        // An actor without a server cannot reach any state and is refused like an unauthorised
        // one.
        if (server == null) return EditResult.error("message.neroquests.editor.denied");

        Optional<EditResult> denied = authorise(actor, subject);
        if (denied.isPresent()) return denied.get();

        CustomQuestState state = CustomQuestState.get(server);
        // Every mutation works on the copy, so a refusal at any later stage leaves the live state
        // untouched and the copy is simply dropped.
        CustomQuestState staged = state.copy();
        Change change = mutation.apply(staged);
        // A refused mutation returns before the currency, loader or commit stages run, and its
        // onCommit is never executed.
        if (!change.result().ok()) return change.result();

        // Only a privileged actor may change a quest that pays currency,
        // before or after the edit.
        Optional<Identifier> paying = touchesCurrency(state, staged);
        if (paying.isPresent() && !actor.privileged()) {
            return EditResult.error("message.neroquests.editor.currency_denied",
                    paying.get().toString());
        }

        // The loader is the verdict, but only for what this edit could break:
        // quests that load now, and the edit's subject.
        Optional<EditResult> invalid = previewRejects(server, staged,
                change.result().id().orElse(null));
        if (invalid.isPresent()) return invalid.get();

        // Adopt before notifying: a client reacting to the broadcast must read
        // the new state, never the old one.
        state.adopt(staged);
        try {
            change.onCommit().run();
        } finally {
            changed(server);
            AdminActions.recordQuiet(AdminActions.Kind.EDITOR_MUTATION);
        }
        return change.result();
    }

    /** Rebuilds the custom definitions and marks them for resync. */
    static void changed(MinecraftServer server) {
        QuestDefinitions.customChanged(server);
        QuestSync.markCustomChanged();
    }

    /**
     * The first quest that differs between {@code before} and {@code after}
     * and pays currency on either side, if any.
     */
    static Optional<Identifier> touchesCurrency(CustomQuestState before,
            CustomQuestState after) {
        // The union of both key sets covers added and removed quests. A quest present on one side
        // compares as an empty Optional on the other.
        Set<Identifier> ids = new LinkedHashSet<>(before.quests().keySet());
        ids.addAll(after.quests().keySet());
        for (Identifier id : ids) {
            Optional<CustomQuest> old = before.quest(id);
            Optional<CustomQuest> now = after.quest(id);
            // Unchanged quests are skipped even if they pay currency, so an unprivileged author
            // can edit around them freely.
            if (old.equals(now)) continue;
            if (!paysCurrency(old) && !paysCurrency(now)) continue;
            return Optional.of(id);
        }
        return Optional.empty();
    }

    private static boolean paysCurrency(Optional<CustomQuest> quest) {
        return quest.isPresent()
                && quest.get().rewards().orElse(List.of()).stream()
                        .anyMatch(CurrencyReward.class::isInstance);
    }

    /**
     * Permission, then the rate budgets. Refusals that are not about the
     * subject are rendered without it.
     */
    private static Optional<EditResult> authorise(Actor actor, Identifier subject) {
        ServerPlayer player = actor.player();
        // An admitted actor counts as trusted only while a player is attached. An admitted record
        // with no player falls through to the ordinary checks and is refused.
        boolean trusted = actor.admin() || (actor.admitted() && player != null);
        // The editor permission is consulted only for untrusted actors, and never without a
        // player.
        boolean authorised = !trusted && player != null && EditorPermissions.canAuthor(player);
        // A player's UUID keys both rate budgets. With no player, the key is null.
        Object key = player == null ? null : player.getUUID();
        Optional<String> refusal = EditGate.refusal(trusted, authorised, key,
                System.currentTimeMillis(), BURST, MINUTE, subject);
        if (refusal.isEmpty()) return Optional.empty();
        String reason = refusal.get();
        // These two refusals are about the actor, not the subject, so they carry no argument.
        // Every other refusal key is rendered with the subject's id.
        if (reason.equals("message.neroquests.editor.denied")
                || reason.equals("message.neroquests.editor.rate_limited")) {
            return Optional.of(EditResult.error(reason));
        }
        return Optional.of(EditResult.error(reason, subject.toString()));
    }

    /**
     * Command-entry admission. Returns {@link Optional#empty()} when the
     * player may proceed, otherwise the denial key to show.
     */
    public static Optional<String> admit(ServerPlayer player) {
        boolean authorised = player != null && EditorPermissions.canAuthor(player);
        // Admission uses the same gate and budgets as a mutation but never treats the player as
        // trusted, and it has no subject.
        return EditGate.refusal(false, authorised, player == null ? null : player.getUUID(),
                System.currentTimeMillis(), BURST, MINUTE, null);
    }

    /**
     * The gates the acting player has opened, used to judge which references
     * the author may see. {@link AuthorVisibility#EVERYTHING} only when no
     * player stands behind the call.
     */
    private static Predicate<Identifier> gateView(Actor actor) {
        // An admin acting on behalf of a player still sees only that player's open gates. The
        // unrestricted view is reserved for calls with no player at all.
        if (actor.player() == null) return AuthorVisibility.EVERYTHING;
        Set<Identifier> open = QuestEngine.openGatesFor(actor.player());
        return open::contains;
    }

    /**
     * The preview verdict for a staged edit — none (it loads) or a refusal
     * that names the quest and why it was dropped.
     *
     * <p>Only staged custom quests that load now, and the edit's subject, are
     * required to load.
     */
    static Optional<EditResult> previewRejects(MinecraftServer server,
            CustomQuestState staged, Identifier subject) {
        QuestDefinitions.Validated preview = QuestDefinitions.preview(server,
                CustomContent.build(staged));
        Set<Identifier> mustLoad = new LinkedHashSet<>();
        // Quests that fail to load before the edit are not required to load after it, so an edit
        // elsewhere is not blocked by content that was already broken.
        Map<Identifier, Quest> now = QuestDefinitions.questsForServer(server);
        for (Identifier id : staged.quests().keySet()) {
            // The subject is required even when it is new and not loaded yet.
            if (now.containsKey(id) || id.equals(subject)) mustLoad.add(id);
        }
        // The first failing quest in the staged map's order is reported. When no validation issue
        // names it, the detail falls back to "dropped".
        for (Identifier id : mustLoad) {
            if (preview.quests().containsKey(id)) continue;
            String detail = "dropped";
            for (QuestDefinitions.ValidationIssue issue : preview.issues()) {
                if (issue.id().equals(id)) { detail = issue.detail(); break; }
            }
            return Optional.of(EditResult.error("message.neroquests.editor.invalid",
                    id.toString(), detail));
        }
        return Optional.empty();
    }

    // ----------------------------------------------------- content editing

    /** A title must fit in 64 characters once cleaned and show something. */
    private static Optional<EditResult> checkTitle(String raw) {
        Optional<String> clean = TextSanitizer.cleanWithin(raw, 64);
        if (clean.isEmpty()) {
            return Optional.of(EditResult.error("message.neroquests.editor.text.too_long",
                    Integer.toString(64)));
        }
        return TextSanitizer.hasVisible(clean.get()) ? Optional.empty()
                : Optional.of(EditResult.error("message.neroquests.editor.title.empty"));
    }

    /** An icon, when given, must be a registered item. */
    private static Optional<EditResult> checkIcon(Identifier icon) {
        if (icon == null || BuiltInRegistries.ITEM.containsKey(icon)) return Optional.empty();
        return Optional.of(EditResult.error("message.neroquests.editor.icon.unknown", icon.toString()));
    }

    private static Identifier iconOr(Identifier icon, boolean chapter) {
        if (icon != null) return icon;
        return chapter ? Chapter.DEFAULT_ICON : Quest.DEFAULT_ICON;
    }

    private static EditResult coordinatesError() {
        return EditResult.error("message.neroquests.editor.coordinates",
                Integer.toString(CustomLimits.MIN_COORD), Integer.toString(CustomLimits.MAX_COORD));
    }

    /** {@link #checkObjectives(MinecraftServer, Predicate, List, List)} with every gate open. */
    static Optional<EditResult> checkObjectives(MinecraftServer server,
            List<ObjectiveSpec> objectives, List<ObjectiveSpec> out) {
        return checkObjectives(server, AuthorVisibility.EVERYTHING, objectives, out);
    }

    /**
     * Validates a complete objective list and copies it into {@code out}.
     *
     * @param out receives normalised copies (manual labels sanitised)
     */
    static Optional<EditResult> checkObjectives(MinecraftServer server,
            Predicate<Identifier> gateOpen, List<ObjectiveSpec> objectives,
            List<ObjectiveSpec> out) {
        // A null or empty list is refused, so every quest keeps at least one objective.
        if (objectives == null || objectives.isEmpty()) {
            return Optional.of(EditResult.error("message.neroquests.editor.objective.none"));
        }
        if (objectives.size() > CustomLimits.MAX_OBJECTIVES) {
            return Optional.of(EditResult.error("message.neroquests.editor.cap.objectives",
                    Integer.toString(CustomLimits.MAX_OBJECTIVES)));
        }
        // Entries are appended to out as they pass, so a refusal partway leaves it partly filled.
        // Callers pass a fresh list and discard it on refusal.
        for (int index = 0; index < objectives.size(); index++) {
            ObjectiveSpec objective = objectives.get(index);
            String position = Integer.toString(index + 1);
            // A null entry is reported with "?" as its type rather than failing on the missing
            // type.
            if (objective == null || !CustomRules.OBJECTIVE_TYPES.contains(objective.typeId())) {
                return Optional.of(EditResult.error("message.neroquests.editor.objective.type",
                        position, objective == null ? "?" : objective.typeId().toString()));
            }
            int count = objective.target();
            if (count < CustomLimits.MIN_COUNT || count > CustomLimits.MAX_COUNT) {
                return Optional.of(EditResult.error("message.neroquests.editor.objective.count",
                        position, Integer.toString(CustomLimits.MAX_COUNT)));
            }
            if (objective instanceof ManualObjective manual) {
                Optional<String> label = TextSanitizer.cleanWithin(manual.label(), 64);
                if (label.isEmpty() || !TextSanitizer.hasVisible(label.get())) {
                    return Optional.of(EditResult.error("message.neroquests.editor.objective.label",
                            position, Integer.toString(64)));
                }
                // A manual objective is rebuilt from its cleaned label. Other objective types are
                // stored as given.
                out.add(new ManualObjective(label.get()));
            } else {
                out.add(objective);
            }
        }
        // Backstop a payload that decoded fine but violates the shape
        // contract: refuse it as a bad request rather than stage it.
        Optional<String> shape = CustomRules.objectives(out);
        if (shape.isPresent()) return Optional.of(EditResult.error("message.neroquests.editor.bad_request"));
        // References are checked against the live server content.
        return CustomContentRules.objectives(out, new ServerContentLookup(server, gateOpen));
    }

    /** {@link #checkRewards(MinecraftServer, List, CustomLimits, List)} with the configured loot prefixes. */
    static Optional<EditResult> checkRewards(MinecraftServer server,
            List<RewardSpec> rewards, CustomLimits limits) {
        return checkRewards(server, rewards, limits, CustomRewardPolicy.lootPrefixes());
    }

    /**
     * Validates a complete reward list: at most nine rewards of known types,
     * loot tables under an allowed prefix, and the stack, experience and
     * currency totals within the configured limits.
     */
    static Optional<EditResult> checkRewards(MinecraftServer server,
            List<RewardSpec> rewards, CustomLimits limits, List<String> lootPrefixes) {
        // A null reward list is a malformed request. An empty list is accepted and clears the
        // rewards.
        if (rewards == null) return Optional.of(EditResult.error("message.neroquests.editor.bad_request"));
        if (rewards.size() > CustomLimits.MAX_REWARDS) {
            return Optional.of(EditResult.error("message.neroquests.editor.cap.rewards",
                    Integer.toString(CustomLimits.MAX_REWARDS)));
        }
        int stacks = 0;
        long xp = 0L;
        long currency = 0L;
        for (int index = 0; index < rewards.size(); index++) {
            RewardSpec reward = rewards.get(index);
            if (reward == null || !CustomRules.REWARD_TYPES.contains(reward.typeId())) {
                return Optional.of(EditResult.error("message.neroquests.editor.reward.type",
                        Integer.toString(index + 1),
                        reward == null ? "?" : reward.typeId().toString()));
            }
            if (reward instanceof ItemReward) {
                // Item rewards and loot tables both count toward the stack cap.
                stacks++;
            } else if (reward instanceof LootTableReward loot) {
                stacks++;
                // Loot prefixes are checked entry by entry, so a disallowed table is reported by
                // position before any total is compared.
                if (!CustomRewardPolicy.lootTableAllowed(lootPrefixes, loot.table())) {
                    return Optional.of(EditResult.error(
                            "message.neroquests.editor.reward.loot_prefix",
                            Integer.toString(index + 1), loot.table().toString()));
                }
            } else if (reward instanceof XpReward xpReward) {
                // Amounts are summed in long, so many large int amounts cannot wrap around before
                // the caps are compared.
                xp += xpReward.amount();
            } else if (reward instanceof CurrencyReward currencyReward) {
                currency += currencyReward.amount();
            }
        }
        if (stacks > limits.maxStacks()) {
            return Optional.of(EditResult.error("message.neroquests.editor.cap.stacks",
                    Integer.toString(limits.maxStacks())));
        }
        if (xp > limits.maxXp()) {
            return Optional.of(EditResult.error("message.neroquests.editor.cap.xp",
                    Integer.toString(limits.maxXp())));
        }
        if (currency > limits.maxCurrency()) {
            return Optional.of(EditResult.error("message.neroquests.editor.cap.currency",
                    Long.toString(limits.maxCurrency())));
        }
        // References are checked against the live server content.
        return CustomContentRules.rewards(rewards, new ServerContentLookup(server));
    }

    // ------------------------------------------------------- graph + delete

    /**
     * The dependency graph of the loaded quests overlaid with the staged
     * custom quests, without the subject's own edges.
     */
    private static Map<Identifier, Set<Identifier>> graph(MinecraftServer server,
            CustomQuestState staged, Identifier subject) {
        // The loaded graph is copied into a new map so the overlay below never alters what
        // CustomGraph returned.
        Map<Identifier, Set<Identifier>> graph = new LinkedHashMap<>(
                CustomGraph.dependencies(QuestDefinitions.questsForServer(server).values()));
        for (CustomQuest quest : staged.quests().values()) {
            // A staged quest replaces the loaded entry with the same id, so the edges being
            // checked are the staged ones. A quest that toQuest cannot build keeps its loaded
            // edges, if it has any.
            quest.toQuest().ifPresent(q -> graph.put(q.id(), CustomGraph.dependenciesOf(q)));
        }
        // Dropping the subject removes its outgoing edges, while edges from other quests into it
        // remain.
        graph.remove(subject);
        return graph;
    }

    /**
     * The first {@code quest_complete} objective pointing at one of
     * {@code ids} from a quest <b>not</b> in it, as a refusal.
     */
    private static Optional<EditResult> referencedFromOutside(CustomQuestState staged,
            Set<Identifier> ids) {
        for (CustomQuest other : staged.quests().values()) {
            if (ids.contains(other.id())) continue;
            // A staged quest that cannot be turned into a Quest contributes no references and
            // never blocks a deletion.
            Optional<Quest> quest = other.toQuest();
            if (quest.isEmpty()) continue;
            for (ObjectiveSpec objective : quest.get().objectives()) {
                if (objective instanceof QuestCompleteObjective complete
                        && ids.contains(complete.quest())) {
                    return Optional.of(EditResult.error("message.neroquests.editor.referenced",
                            complete.quest().toString(), other.id().toString()));
                }
            }
        }
        return Optional.empty();
    }

    /** Removes deleted ids from every surviving custom quest's prerequisites. */
    private static void dropPrerequisites(CustomQuestState staged, Set<Identifier> ids) {
        long now = System.currentTimeMillis();
        // Iteration runs over a snapshot because putQuest replaces entries in the map being
        // walked.
        for (CustomQuest other : List.copyOf(staged.quests().values())) {
            if (other.prerequisites().stream().anyMatch(ids::contains)) {
                List<Identifier> kept = new ArrayList<>(other.prerequisites());
                kept.removeIf(ids::contains);
                staged.putQuest(other.withPrerequisites(kept, now));
            }
        }
    }

    /** Refund plus progress cleanup after a custom quest disappears. */
    private static void afterDelete(Actor actor, CustomQuest quest) {
        if (quest.escrowed()) {
            // The quest's own rewards pair with its stored escrow by position, which is what
            // refund expects.
            refund(actor, quest, quest.rewards().orElse(List.of()));
        }
        // Progress is pruned after the refund, and only once the deletion has been committed.
        QuestProgressState.get(actor.server()).pruneQuest(quest.id());
    }

    /** Resolves a custom chapter id ({@code custom:<slug>}) against the given state. */
    private static Optional<CustomChapter> chapterOf(CustomQuestState state, Identifier chapterId) {
        // A chapter id is a single path segment in the custom namespace. Anything with a slash is
        // a quest id and never resolves as a chapter.
        if (chapterId == null || !"custom".equals(chapterId.getNamespace())
                || chapterId.getPath().indexOf('/') >= 0) {
            return Optional.empty();
        }
        return state.chapter(chapterId.getPath());
    }

    // -------------------------------------------------- escrow arithmetic

    /** Item rewards only, keyed by their position in the reward list. */
    private static Map<Integer, ItemReward> itemRewards(List<RewardSpec> rewards) {
        Map<Integer, ItemReward> out = new LinkedHashMap<>();
        for (int index = 0; index < rewards.size(); index++) {
            if (rewards.get(index) instanceof ItemReward item) out.put(index, item);
        }
        return out;
    }

    /** What {@code copies} copies of every item reward demand — counts summed per item. */
    private static Map<Item, Integer> depositOf(List<RewardSpec> rewards, int copies) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        // Counts are summed per item across positions. For example, item A ×2 at position 0 and A
        // ×3 at position 2 with 4 copies demand 20 of A.
        for (ItemReward reward : itemRewards(rewards).values()) {
            Item item = BuiltInRegistries.ITEM.getValue(reward.item());
            out.merge(item, reward.count() * copies, Integer::sum);
        }
        return out;
    }

    /** Only stacks without component changes count, so an enchanted item is never taken for a plain one. */
    private static boolean plain(ItemStack stack, Item item) {
        return !stack.isEmpty() && stack.is(item) && stack.getComponentsPatch().isEmpty();
    }

    private static Optional<Item> firstMissing(Inventory inventory, Map<Item, Integer> needed) {
        Map<Item, Integer> held = new HashMap<>();
        // Held amounts are totalled across all slots, so a demand can be met by several partial
        // stacks.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // Each slot is matched against every needed item, but plain accepts a stack for only
            // one item, so no stack is counted twice.
            ItemStack stack = inventory.getItem(slot);
            for (Item item : needed.keySet()) {
                if (plain(stack, item)) held.merge(item, stack.getCount(), Integer::sum);
            }
        }
        for (Map.Entry<Item, Integer> need : needed.entrySet()) {
            // The first shortfall in deposit order is reported, even when several items are short.
            if (held.getOrDefault(need.getKey(), 0) < need.getValue()) return Optional.of(need.getKey());
        }
        return Optional.empty();
    }

    private static void take(Inventory inventory, Map<Item, Integer> needed) {
        for (Map.Entry<Item, Integer> need : needed.entrySet()) {
            int remaining = need.getValue();
            // Slots are drained in index order until this item's demand is met. The demand was
            // checked against the same inventory by firstMissing before the edit was adopted.
            for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!plain(stack, need.getKey())) continue;
                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        // The inventory is marked changed once, after every demand has been drawn.
        inventory.setChanged();
    }

    /**
     * Returns the escrowed copies of each item reward to the quest's creator:
     * into their inventory when they can receive it, the rest kept as an owed
     * refund. Without a known creator the items are discarded and logged.
     */
    private static void refund(Actor actor, CustomQuest quest, List<RewardSpec> rewards) {
        MinecraftServer server = actor.server();
        Optional<UUID> recipient = quest.createdBy();
        int discarded = 0;
        for (Map.Entry<Integer, ItemReward> entry : itemRewards(rewards).entrySet()) {
            // Escrow is held per position, so each reward refunds its own count.
            int copies = quest.escrowAt(entry.getKey());
            ItemReward reward = entry.getValue();
            // An empty position or an item that is no longer registered refunds nothing. It does
            // not count toward the discarded total either.
            if (copies <= 0 || !BuiltInRegistries.ITEM.containsKey(reward.item())) continue;
            // For example, 5 copies of a reward of 3 items refund 15.
            int total = copies * reward.count();
            if (recipient.isEmpty()) {
                discarded += total;
                continue;
            }
            Item item = BuiltInRegistries.ITEM.getValue(reward.item());
            // The recipient is the quest's creator, not the actor. An offline creator still gets
            // the owed refund recorded.
            ServerPlayer online = server.getPlayerList().getPlayer(recipient.get());
            int remaining = total;
            // Whatever insert could not place is kept as owed, so a full inventory loses nothing.
            if (OwedDelivery.canReceive(online)) remaining = OwedDelivery.insert(online, item, total);
            if (remaining > 0) {
                OwedDelivery.keepRefund(server, recipient.get(), online, item, remaining, quest.id());
            }
        }
        if (discarded > 0) {
            NeroQuestsCommon.LOGGER.info(
                    "[NeroQuests] Escrow of custom quest {} had no known author to refund; {} item(s) discarded.",
                    quest.id(), discarded);
        }
    }

    // ------------------------------------------------- the payout helper

    /**
     * Withdraws one escrowed copy for the reward at
     * {@link RewardContext#rewardIndex()} before it is paid.
     *
     * <p>A quest that was never escrowed pays only while escrow is disabled.
     * When the escrow is empty, the player is told and so is the online
     * author, if that is someone else.
     *
     * @return {@code true} when the reward may be paid, {@code false} when
     *         the payout must be abandoned
     */
    public static boolean takeEscrow(RewardContext context) {
        MinecraftServer server = context.server();
        CustomQuestState state = CustomQuestState.get(server);
        // Payout reads the live state, never a staged copy, and a quest missing from it is never
        // paid.
        Optional<CustomQuest> found = state.quest(context.quest().id());
        if (found.isEmpty()) return false;
        CustomQuest quest = found.get();
        if (!quest.escrowed()) {
            // A quest that holds no escrow is paid freely only while escrow is off. Once escrow is
            // enabled, it pays nothing until its rewards are set again with a deposit.
            if (!CustomLimits.current().escrow()) return true;
            tell(context.player(), "message.neroquests.custom.escrow_missing");
            return false;
        }
        int index = context.rewardIndex();
        int held = quest.escrowAt(index);
        if (held <= 0) {
            tell(context.player(), "message.neroquests.custom.escrow_empty");
            Optional<UUID> authorId = quest.createdBy();
            if (authorId.isPresent()) {
                ServerPlayer author = server.getPlayerList().getPlayer(authorId.get());
                // The author is told only when someone else triggered the payout. An author
                // completing their own quest gets just the player message.
                if (author != null && !authorId.get().equals(context.playerId())) {
                    author.sendSystemMessage(Component.translatable(
                                    "message.neroquests.custom.escrow_empty_author",
                                    quest.id().toString())
                            .withStyle(ChatFormatting.GOLD));
                }
            }
            return false;
        }
        List<Integer> escrow = new ArrayList<>(quest.escrow());
        // Each call spends exactly one copy at the paying reward's position. For example, held 4
        // becomes 3.
        escrow.set(index, held - 1);
        state.putQuest(quest.withEscrow(escrow));
        return true;
    }

    private static void tell(ServerPlayer player, String key) {
        if (player != null) {
            player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Builds the repeat-cooldown cache from the model: repeatable quests with
     * a positive cooldown, in milliseconds.
     */
    private static Map<Identifier, Long> repeatCooldowns(CustomQuestState state) {
        Map<Identifier, Long> out = new HashMap<>();
        for (CustomQuest quest : state.quests().values()) {
            if (quest.repeatable() && quest.cooldownSeconds() > 0) {
                // For example, a 300-second cooldown is cached as 300000 ms. A zero cooldown is
                // left out, and the policy then reads it as 0.
                out.put(quest.id(), quest.cooldownSeconds() * 1000L);
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Re-arms the player's completed repeatable quests whose cooldown has
     * elapsed, measured in real time since completion.
     */
    public static void rearmDue(MinecraftServer server, ServerPlayer player) {
        // The volatile map is read once, so a rebuild during the loop cannot mix two versions of
        // the cache.
        Map<Identifier, Long> due = repeats;
        if (due.isEmpty()) return;
        QuestProgressState state = QuestProgressState.get(server);
        UUID id = player.getUUID();
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Map.Entry<Identifier, Long> entry : due.entrySet()) {
            Optional<QuestProgress> progress = state.progress(id, entry.getKey());
            if (progress.isEmpty() || !progress.get().isComplete()) continue;
            // Elapsed time is measured on the wall clock from the completion time. For example,
            // completion at t and a 300000 ms cooldown re-arm at t + 300000 or later.
            if (now - progress.get().completedAt() < entry.getValue()) continue;
            changed |= state.rearmRepeatable(id, entry.getKey());
        }
        // Progress is marked for resync only when at least one quest was actually re-armed.
        if (changed) QuestSync.markProgressDirty(id);
    }

    // ---------------------------------------------------------- wire extras

    /**
     * The editor-facing extras for one custom quest: whether it repeats, its
     * cooldown, and how many copies its escrow still holds.
     *
     * <p>{@code null} for a non-custom or unknown id.
     */
    public static JsonObject questSyncExtra(MinecraftServer server, Identifier questId) {
        if (QuestSource.of(questId) != QuestSource.CUSTOM) return null;
        Optional<CustomQuest> found = CustomQuestState.get(server).quest(questId);
        if (found.isEmpty()) return null;
        CustomQuest quest = found.get();
        JsonObject extra = new JsonObject();
        extra.addProperty("repeatable", quest.repeatable());
        // Written only when repeatable.
        if (quest.repeatable()) extra.addProperty("cooldown_seconds", quest.cooldownSeconds());
        if (quest.escrowed()) {
            // The item reward with the fewest copies decides how many payouts
            // the escrow can still cover.
            int copies = Integer.MAX_VALUE;
            // For example, escrow [5, 0, 4] with item rewards at positions 0 and 2 gives 4. The xp
            // position at 1 is not considered.
            for (Integer index : itemRewards(quest.rewards().orElse(List.of())).keySet()) {
                copies = Math.min(copies, quest.escrowAt(index));
            }
            extra.addProperty("escrowed", true);
            // An escrowed quest with no item reward left reports 0 copies rather than the
            // Integer.MAX_VALUE sentinel.
            extra.addProperty("escrow_copies", copies == Integer.MAX_VALUE ? 0 : copies);
        }
        return extra;
    }

    /**
     * The editor-facing extras for one custom chapter: its {@code order}.
     * {@code null} for a non-custom or unknown id.
     */
    public static JsonObject chapterSyncExtra(MinecraftServer server, Identifier chapterId) {
        if (QuestSource.of(chapterId) != QuestSource.CUSTOM) return null;
        // The path is used as the slug directly. QuestSource.of has already placed the id in the
        // custom source.
        Optional<CustomChapter> chapter = CustomQuestState.get(server).chapter(chapterId.getPath());
        if (chapter.isEmpty()) return null;
        JsonObject extra = new JsonObject();
        extra.addProperty("order", chapter.get().order());
        return extra;
    }

    // ------------------------------------------------ remote allow/membership

    /**
     * Grants a player editor access and marks that player's editor state for
     * resync when it changed.
     */
    public static boolean allow(MinecraftServer server, UUID player) {
        // A null UUID fails immediately with NullPointerException instead of being stored.
        boolean changed = CustomQuestState.get(server).allow(Objects.requireNonNull(player));
        if (changed) EditorSync.markDirty(player);
        return changed;
    }

    /** Revokes a player's editor access; see {@link #allow}. */
    public static boolean deny(MinecraftServer server, UUID player) {
        boolean changed = CustomQuestState.get(server).deny(Objects.requireNonNull(player));
        if (changed) EditorSync.markDirty(player);
        return changed;
    }

    /** Locks or unlocks the editor; everyone's editor state is resynced. */
    public static boolean setLocked(MinecraftServer server, boolean locked) {
        boolean changed = CustomQuestState.get(server).setLocked(locked);
        // Locking affects every editor, so every player's editor state is marked, not just one.
        if (changed) EditorSync.markAllDirty();
        return changed;
    }

    // --------------------------------------------------- /reload section

    /**
     * The editor and custom-content lines of the reload report, including the
     * count of editor mutations.
     */
    private static List<Component> reloadCheckLines(MinecraftServer server) {
        CustomQuestState state = CustomQuestState.get(server);
        CustomLimits limits = CustomLimits.current();
        List<Component> out = new ArrayList<>(3);
        out.add(Component.translatable("command.neroquests.reload.editor",
                Component.translatable(state.isLocked()
                        ? "command.neroquests.reload.editor.locked"
                        : "command.neroquests.reload.editor.unlocked"),
                state.allowListSize(),
                Component.translatable(limits.escrow()
                        ? "command.neroquests.reload.editor.escrow_on"
                        : "command.neroquests.reload.editor.escrow_off")));
        out.add(Component.translatable("command.neroquests.reload.custom",
                state.chapters().size(), limits.maxChapters(),
                state.quests().size(), limits.maxQuests(),
                AdminActions.count(AdminActions.Kind.EDITOR_MUTATION)));
        return out;
    }
}
