/*
 * Keeps the latest progress payload the server sent, swapping the whole payload on accept and
 * replacing it with two empty maps on clear. Every swap bumps a generation counter, so a caller
 * that remembers the last value it saw can tell when to rebuild. Reads look at one payload and
 * choose its shared or own map by the quest's scope, so server-scope quests show the server's row
 * for every player.
 */
package za.co.weldedor.neroquests.client;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.data.QuestProgress;
import za.co.weldedor.neroquests.network.SyncPayloads;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestScope;

/** The client's copy of the local player's progress and of the server-scope quests' progress. */
public final class ClientQuestProgress {
    /**
     * A single volatile reference lets a reader see either the old payload or the new one in full.
     * It starts empty, so reads before the first sync find no rows rather than null.
     */
    private static volatile SyncPayloads.Progress current = new SyncPayloads.Progress(Map.of(), Map.of());
    /**
     * Rises by one on each accept and clear. Only changes are meaningful, not the value itself.
     */
    private static volatile int generation;

    private ClientQuestProgress() {
    }

    public static int generation() {
        return generation;
    }

    /** The progress shown for a quest: the server's row for a server-scope quest; never null. */
    public static QuestProgress progress(Quest quest) {
        // Only SERVER scope reads the shared map. Every other scope reads the player's own rows.
        Map<Identifier, QuestProgress> rows = quest.scope() == QuestScope.SERVER ? current.shared() : current.own();
        return rows.getOrDefault(quest.id(), QuestProgress.EMPTY);
    }

    public static Set<Identifier> ownCompletedQuests() {
        return completed(current.own());
    }

    public static Set<Identifier> serverCompletedQuests() {
        return completed(current.shared());
    }

    private static Set<Identifier> completed(Map<Identifier, QuestProgress> rows) {
        // A LinkedHashSet keeps the ids in the map's iteration order.
        Set<Identifier> out = new LinkedHashSet<>();
        rows.forEach((id, row) -> {
            if (row.isComplete()) out.add(id);
        });
        return out;
    }

    public static void accept(SyncPayloads.Progress payload) {
        current = payload;
        // Counted after the swap, so a caller that sees the new generation and then reads finds
        // the new payload.
        generation++;
    }

    public static void clear() {
        current = new SyncPayloads.Progress(Map.of(), Map.of());
        generation++;
    }
}
