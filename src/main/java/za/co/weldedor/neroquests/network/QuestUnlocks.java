/*
 * Tracks, per player, which quests have already been seen as available, and sends a
 * QuestUnlockedPayload when new ones appear. check() works out the currently available quest ids,
 * records them in the static KNOWN map keyed by player UUID, and sends only the ids not seen
 * before. Entries leave the map only through retainOnline() and clear().
 */
package za.co.weldedor.neroquests.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.platform.Services;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.QuestScope;
import za.co.weldedor.neroquests.quest.QuestStates;
import za.co.weldedor.neroquests.quest.engine.QuestEngine;

public final class QuestUnlocks {
    /**
     * These sets only grow here, so a quest that drops out of availability and comes back is not
     * reported again while the player's entry exists.
     */
    private static final Map<UUID, Set<Identifier>> KNOWN = new HashMap<>();

    private QuestUnlocks() {
    }

    static void check(MinecraftServer server, ServerPlayer player) {
        UUID id = player.getUUID();
        QuestProgressState state = QuestProgressState.get(server);
        if (state.isSuppressed(id)) {
            return;
        }
        List<Identifier> available = availableNow(server, player, state);
        Set<Identifier> known = KNOWN.get(id);
        // On the first check for a player, or after their entry was dropped, everything available
        // is recorded as known. It is announced only when the player has no recorded progress, so
        // a returning player gets no flood of notices.
        if (known == null) {
            KNOWN.put(id, new LinkedHashSet<>(available));
            if (!available.isEmpty() && state.playerProgress(id).isEmpty()) {
                Services.NETWORK.sendToPlayer(player, QuestUnlockedPayload.of(available));
            }
            return;
        }
        List<Identifier> fresh = newlyUnlocked(known, available);
        if (!fresh.isEmpty()) {
            Services.NETWORK.sendToPlayer(player, QuestUnlockedPayload.of(fresh));
        }
    }

    /**
     * Adds each available id to known as it goes. With known {a} and available [a, b, c], this
     * returns [b, c] and known becomes {a, b, c}. An id listed twice in available is reported
     * once.
     */
    static List<Identifier> newlyUnlocked(Set<Identifier> known, List<Identifier> available) {
        List<Identifier> fresh = new ArrayList<>();
        for (Identifier quest : available) {
            if (known.add(quest)) {
                fresh.add(quest);
            }
        }
        return fresh;
    }

    private static List<Identifier> availableNow(MinecraftServer server, ServerPlayer player,
                                                 QuestProgressState state) {
        Map<Identifier, Quest> definitions = QuestDefinitions.questsForServer(server);
        Set<Identifier> openGates = QuestEngine.openGatesFor(player);
        Set<Identifier> visible = new LinkedHashSet<>();
        for (Quest quest : definitions.values()) {
            if (quest.isVisible(openGates)) {
                visible.add(quest.id());
            }
        }
        QuestSync.hideUnseenReferences(definitions, visible);
        Set<Identifier> playerCompleted = state.completedQuests(player.getUUID());
        Set<Identifier> serverCompleted = state.completedServerQuests();
        List<Identifier> out = new ArrayList<>();
        for (Identifier questId : visible) {
            Quest quest = definitions.get(questId);
            // Server-scoped quests count as done once completed server-wide, and all other quests
            // only once this player completed them.
            Set<Identifier> completed = quest.scope() == QuestScope.SERVER ? serverCompleted : playerCompleted;
            if (!completed.contains(questId)
                    && QuestStates.isAvailable(quest, definitions, playerCompleted, serverCompleted, openGates)) {
                out.add(questId);
            }
        }
        return out;
    }

    /**
     * Players not in online lose their entry, so their next check takes the first-seen path.
     */
    static void retainOnline(Set<UUID> online) {
        KNOWN.keySet().retainAll(online);
    }

    static int size() {
        return KNOWN.size();
    }

    static void clear() {
        KNOWN.clear();
    }
}
