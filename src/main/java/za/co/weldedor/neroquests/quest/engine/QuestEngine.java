/*
 * Moves quest progress forward from the per-event credit passes and periodic poll passes submitted
 * through GUARD, each of which walks every quest definition for one player. For each available,
 * uncompleted quest it reads that player's stored progress (or the shared server progress, by
 * scope), advances the counters and then either completes the quest or stores the changed
 * progress. Completion runs in a fixed order: take consumed items, store the completion stamp,
 * decide the rewards, pay them, message the player, notify listeners, then poll again. grant
 * reaches the same completion path with every counter filled to its target.
 */
package za.co.weldedor.neroquests.quest.engine;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToLongFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.custom.CustomRewardPolicy;
import za.co.weldedor.neroquests.data.QuestProgress;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.network.QuestSync;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.QuestScope;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.QuestStates;
import za.co.weldedor.neroquests.quest.QuestText;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.objective.CollectItemObjective;
import za.co.weldedor.neroquests.quest.reward.RewardContext;

/**
 * Moves quests forward: credits from game events, measurements polled from the world, completion
 * once every objective reaches its target (in the player's or the server's scope), the rewards,
 * and the completion listeners. A pass started while another runs is deferred until it ends.
 */
public final class QuestEngine {

    /** How much one event credits an objective, in the context of the quest it belongs to. */
    @FunctionalInterface
    public interface Credit {
        /**
         * Returns how much the event adds to this objective; zero or a negative value adds
         * nothing.
         */
        int credit(ObjectiveSpec objective, ObjectiveContext context);
    }

    /**
     * Failures of deferred passes are logged here instead of being lost.
     */
    private static final PassGuard GUARD = new PassGuard(
            e -> NeroQuestsCommon.LOGGER.error("[NeroQuests] A deferred quest pass failed.", e));

    /**
     * By default every quest yields 0, so nothing repeats until setRepeatPolicy replaces this;
     * volatile so a policy set on another thread is seen by passes.
     */
    private static volatile ToLongFunction<Identifier> repeatPolicy = quest -> 0L;

    private QuestEngine() {
    }

    /** How long after completion a quest may be done again, in milliseconds; 0 when it does not repeat. */
    public static void setRepeatPolicy(ToLongFunction<Identifier> policy) {
        repeatPolicy = policy;
    }

    /** The NeroLandCore gates open for the player. */
    public static Set<Identifier> openGatesFor(ServerPlayer player) {
        return ProgressionGates.openGates(player.level().getServer(), player.getUUID());
    }

    /** Applies an event's credit to the player's active objectives. */
    public static void credit(ServerPlayer player, Credit credit) {
        // Each credit gets a fresh key equal to no other, while every poll of the same player
        // submits an equal key.
        GUARD.submit(new Object(), () -> pass(player, credit));
    }

    /** Measures the player's state-based objectives. */
    public static void poll(ServerPlayer player) {
        GUARD.submit(List.of("poll", player.getUUID()), () -> pass(player, null));
    }

    /**
     * A null credit makes this a poll pass, where every objective is measured; otherwise only
     * collect objectives are measured and the rest are credited.
     */
    private static void pass(ServerPlayer player, Credit credit) {
        // A player who has left is not advanced, completed or rewarded.
        if (player.hasDisconnected()) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        QuestProgressState state = QuestProgressState.get(server);
        Map<Identifier, Quest> definitions = QuestDefinitions.questsForServer(server);
        Map<Identifier, Integer> fingerprints = QuestDefinitions.fingerprintsForServer(server);
        Set<Identifier> gates = openGatesFor(player);
        UUID id = player.getUUID();
        for (Quest quest : definitions.values()) {
            // Reread for each quest rather than once, so the sets reflect what earlier quests in
            // this same pass stored.
            Set<Identifier> own = state.completedQuests(id);
            Set<Identifier> shared = state.completedServerQuests();
            boolean serverScope = quest.scope() == QuestScope.SERVER;
            // A server-scope quest is checked against the shared completions, a player quest
            // against the player's own.
            if ((serverScope ? shared : own).contains(quest.id())
                    || !QuestStates.isAvailable(quest, definitions, own, shared, gates)) {
                continue;
            }
            Optional<QuestProgress> stored = serverScope ? state.serverProgress(quest.id())
                    : state.progress(id, quest.id());
            // A quest with no stored progress starts empty, stamped with its definition's
            // fingerprint, or 0 when none is known.
            QuestProgress before = stored.orElseGet(() -> QuestProgress.EMPTY.withFingerprint(
                    fingerprints.getOrDefault(quest.id(), 0)));
            ObjectiveContext context = new ObjectiveContext(server, player, quest.scope(), serverScope ? shared : own,
                    quest.id(), own, shared, definitions);
            QuestProgress after = advance(quest, before, context, credit);
            if (isDone(quest, after)) {
                // complete stores the progress itself, so nothing is stored on this branch.
                complete(server, player, id, quest, after);
            } else if (!after.equals(before)) {
                // A null player id makes store write the shared server progress.
                store(state, serverScope ? null : id, quest.id(), after);
            }
        }
    }

    private static QuestProgress advance(Quest quest, QuestProgress progress, ObjectiveContext context,
            Credit credit) {
        List<ObjectiveSpec> objectives = quest.objectives();
        for (int index = 0; index < objectives.size(); index++) {
            ObjectiveSpec objective = objectives.get(index);
            // A target of 0 or less is treated as 1, the same floor isDone and grant use.
            int target = Math.max(1, objective.target());
            int have = progress.counter(index);
            int next = have;
            if (credit != null && !(objective instanceof CollectItemObjective)) {
                int gained = credit.credit(objective, context);
                if (gained > 0) {
                    // The long sum avoids int overflow; with target 5, have 3 and a gain of 4 the
                    // counter becomes min(5, 7) = 5.
                    next = (int) Math.min(target, (long) have + gained);
                }
            } else {
                OptionalInt measured = objective.measure(context);
                if (measured.isPresent()) {
                    // The measurement is clamped to 0..target, so a reading of 9 against a target
                    // of 5 stores 5.
                    int value = Math.max(0, Math.min(target, measured.getAsInt()));
                    // Held items count as they are now; everything else, once reached, stays reached.
                    next = objective instanceof CollectItemObjective ? value : Math.max(have, value);
                }
            }
            // Only real changes make a new progress value, so an untouched quest still equals its
            // stored progress.
            if (next != have) {
                progress = progress.withCounter(index, next);
            }
        }
        return progress;
    }

    private static boolean isDone(Quest quest, QuestProgress progress) {
        List<ObjectiveSpec> objectives = quest.objectives();
        for (int index = 0; index < objectives.size(); index++) {
            // A quest with no objectives passes this loop and counts as done on its first pass.
            if (progress.counter(index) < Math.max(1, objectives.get(index).target())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Completes a quest for a player (or for the server, by its scope) regardless of its
     * objectives: the admin's grant. False when it was already complete.
     */
    public static boolean grant(MinecraftServer server, UUID player, Identifier questId) {
        Quest quest = QuestDefinitions.questsForServer(server).get(questId);
        QuestProgressState state = QuestProgressState.get(server);
        // An unknown quest id grants nothing.
        if (quest == null) {
            return false;
        }
        boolean serverScope = quest.scope() == QuestScope.SERVER;
        if ((serverScope ? state.completedServerQuests() : state.completedQuests(player)).contains(questId)) {
            return false;
        }
        QuestProgress progress = (serverScope ? state.serverProgress(questId) : state.progress(player, questId))
                .orElse(QuestProgress.EMPTY);
        for (int index = 0; index < quest.objectives().size(); index++) {
            // Every counter is raised to its floored target so the stored progress looks fully
            // done.
            progress = progress.withCounter(index, Math.max(1, quest.objectives().get(index).target()));
        }
        // Null when the player is offline; complete then skips the item taking and the messages.
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        // Copied into a final local because the lambda may only capture effectively final
        // variables.
        QuestProgress full = progress;
        GUARD.run(() -> complete(server, online, player, quest, full));
        return true;
    }

    /**
     * Stores the completion, takes consumed items, pays the rewards when due, tells the
     * completion listeners, and looks again for what the completion unlocked.
     */
    private static void complete(MinecraftServer server, ServerPlayer player, UUID playerId, Quest quest,
            QuestProgress progress) {
        QuestProgressState state = QuestProgressState.get(server);
        boolean serverScope = quest.scope() == QuestScope.SERVER;
        // Items are taken before the completion is stored; an offline player keeps them.
        if (player != null) {
            consume(player, quest);
        }
        // For a server-scope quest the completion goes to the shared progress, while playerId
        // still names the player who finished it.
        store(state, serverScope ? null : playerId, quest.id(), progress.completed(System.currentTimeMillis()));
        QuestCompletion.RewardDecision decision = decide(state, playerId, quest);
        if (decision == QuestCompletion.RewardDecision.PAY) {
            payRewards(server, player, playerId, quest);
            // Only a known player is marked rewarded, which is what later turns a non-repeating
            // completion into ALREADY_PAID.
            if (playerId != null) {
                state.markRewarded(playerId, quest.id());
            }
        } else if (decision == QuestCompletion.RewardDecision.WITHHELD_DEGRADED && player != null) {
            player.sendSystemMessage(Component.translatable("message.neroquests.rewards_withheld"));
        }
        if (player != null) {
            player.sendSystemMessage(Component.translatable("message.neroquests.quest_completed",
                    QuestText.title(quest)).withStyle(ChatFormatting.GOLD));
        }
        QuestCompletionListeners.fire(new QuestCompletion(server, playerId, quest, decision));
        if (player != null) {
            // A new poll lets quests unlocked by this completion be measured at once.
            poll(player);
        }
    }

    /**
     * Rewards are paid once per player and quest: again only for a repeatable quest, or after an
     * admin's revoke with repay. They are withheld while the quest's mod is absent, and for custom
     * quests past the player's daily number of rewarded completions.
     */
    private static QuestCompletion.RewardDecision decide(QuestProgressState state, UUID player, Quest quest) {
        // The checks run in this order: a quest whose mod is absent is withheld before anything
        // else.
        if (quest.modAbsent()) {
            return QuestCompletion.RewardDecision.WITHHELD_DEGRADED;
        }
        // Any policy value above 0 lets a rewarded player be paid again; no time window is checked
        // here.
        if (player != null && repeatPolicy.applyAsLong(quest.id()) <= 0 && state.wasRewarded(player, quest.id())) {
            return QuestCompletion.RewardDecision.ALREADY_PAID;
        }
        // Checked last, so a completion refused above never reaches the custom daily budget call.
        if (quest.source() == QuestSource.CUSTOM && !CustomRewardPolicy.BUDGET.admitRecipient(player,
                System.currentTimeMillis(), CustomRewardPolicy.perPlayerDaily())) {
            return QuestCompletion.RewardDecision.WITHHELD_DEGRADED;
        }
        return QuestCompletion.RewardDecision.PAY;
    }

    private static void payRewards(MinecraftServer server, ServerPlayer player, UUID playerId, Quest quest) {
        List<RewardSpec> rewards = quest.rewards();
        for (int index = 0; index < rewards.size(); index++) {
            // Each reward gets its own context carrying its position, so a reward can tell itself
            // apart from the quest's other rewards.
            RewardContext context = new RewardContext(server, player, playerId, quest, index);
            RewardSpec reward = rewards.get(index);
            // With no player id, only world-level rewards are granted.
            if (playerId == null && !reward.worldLevel(context)) {
                continue;
            }
            try {
                reward.grant(context);
            } catch (RuntimeException e) {
                // One failing reward is logged with its 1-based position and the later rewards are
                // still granted.
                NeroQuestsCommon.LOGGER.error("[NeroQuests] Reward {} of quest {} failed.", index + 1, quest.id(), e);
            }
        }
    }

    /** Takes the items of the quest's consuming collect objectives. */
    private static void consume(ServerPlayer player, Quest quest) {
        Inventory inventory = player.getInventory();
        for (ObjectiveSpec objective : quest.objectives()) {
            if (!(objective instanceof CollectItemObjective collect) || !collect.consume()) {
                continue;
            }
            // Slots are emptied in order until the count is met: with count 10 and matching stacks
            // of 6 and 8, the first is emptied and 4 are taken from the second; a player holding
            // fewer loses all they hold.
            int left = collect.count();
            for (int slot = 0; slot < inventory.getContainerSize() && left > 0; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (collect.selector().matches(stack)) {
                    int taken = Math.min(left, stack.getCount());
                    stack.shrink(taken);
                    left -= taken;
                }
            }
            // Marks the inventory changed after each consuming objective is taken.
            inventory.setChanged();
        }
    }

    private static void store(QuestProgressState state, UUID player, Identifier quest, QuestProgress progress) {
        // Server progress is shown to everyone, so every player's progress sync is marked dirty;
        // player progress marks only that player.
        if (player == null) {
            state.putServerProgress(quest, progress);
            QuestSync.markAllProgressDirty();
        } else {
            state.putProgress(player, quest, progress);
            QuestSync.markProgressDirty(player);
        }
    }
}
