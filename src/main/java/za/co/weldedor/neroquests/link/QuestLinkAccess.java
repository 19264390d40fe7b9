/*
 * Builds the JSON snapshot NeroLink reads for an online player, and passes through the server
 * handle, reward alerts and the stop-time cleanup. The snapshot joins saved completions and owed
 * rewards from QuestProgressState with the server's quest and chapter definitions. It keeps only
 * the quests visible through the player's open gates, using QuestSync's own visibility rule, so
 * NeroLink lists what the game shows. Display texts resolve through EnglishText, which
 * serverStopped empties.
 */
package za.co.weldedor.neroquests.link;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.network.QuestSync;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.EditorPermissions;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.QuestScope;
import za.co.weldedor.neroquests.quest.engine.QuestEngine;
import za.co.weldedor.neroquests.quest.engine.QuestTriggers;

/**
 * The mod's side of NeroLink: the snapshot JSON NeroLink reads for a player (the quests and
 * chapters they can see, what is owed to them, whether they may author), the running server, and
 * the hooks other packages raise alerts through.
 */
public final class QuestLinkAccess {
    /**
     * No instances; every member is static.
     */
    private QuestLinkAccess() {
    }

    /** The running server, or null. */
    static MinecraftServer server() {
        return QuestTriggers.server();
    }

    /** A reward was added to the player's owed set. */
    public static void rewardWaiting(UUID player) {
        QuestLinkAlerts.rewardWaiting(player);
    }

    /** Forgets the English texts read this run. */
    public static void serverStopped() {
        EnglishText.clear();
    }

    /** NeroLink's snapshot for an online player. */
    public static JsonObject snapshot(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        QuestProgressState state = QuestProgressState.get(server);
        Set<Identifier> own = state.completedQuests(player.getUUID());
        // Completions recorded for the whole server, as opposed to the player's own set above.
        Set<Identifier> shared = state.completedServerQuests();
        Map<Identifier, Quest> quests = QuestDefinitions.questsForServer(server);
        // Same rule the client sync uses, so hidden dependencies also hide the quests that need
        // them.
        Set<Identifier> visible = QuestSync.visibleTo(quests, QuestEngine.openGatesFor(player));
        JsonArray questRows = new JsonArray();
        for (Quest quest : quests.values()) {
            if (!visible.contains(quest.id())) {
                continue;
            }
            // Keys resolve against the quest's own namespace, so each quest's texts come from its
            // own mod.
            Function<String, String> english = key -> EnglishText.resolve(quest.id().getNamespace(), key);
            JsonObject row = new JsonObject();
            row.addProperty("id", quest.id().toString());
            QuestLinkJson.questIdentity(row, quest.id(), quest.source(), quest.title(), quest.description(),
                    QuestDefinitions.chapterOf(quest.id()).orElse(null), !quest.modAbsent(), english);
            JsonArray objectives = new JsonArray();
            for (ObjectiveSpec objective : quest.objectives()) {
                objectives.add(QuestLinkJson.objectiveText(objective.typeId(), objective.target(),
                        objective.contentLabel()));
            }
            row.add("objectives", objectives);
            // A server-scope quest counts as complete once it is in the server-wide set; any other
            // scope checks the player's own set.
            row.addProperty("complete", (quest.scope() == QuestScope.SERVER ? shared : own).contains(quest.id()));
            questRows.add(row);
        }
        JsonArray chapterRows = new JsonArray();
        // Counts only emitted chapters, so orders run 0, 1, 2 with no gaps even when chapters are
        // skipped.
        int order = 0;
        for (Chapter chapter : QuestDefinitions.chaptersForServer(server).values()) {
            JsonArray ids = new JsonArray();
            chapter.quests().stream().filter(entry -> visible.contains(entry.quest()))
                    .forEach(entry -> ids.add(entry.quest().toString()));
            // A chapter with no visible quest is left out and takes no order number.
            if (ids.isEmpty()) {
                continue;
            }
            chapterRows.add(QuestLinkJson.chapterRow(chapter, order++, ids,
                    key -> EnglishText.resolve(chapter.id().getNamespace(), key)));
        }
        JsonObject root = new JsonObject();
        // Marks the layout of this snapshot for the reader.
        root.addProperty("schema_version", 2);
        root.add("quests", questRows);
        root.add("chapters", chapterRows);
        root.add("owed", QuestLinkJson.owedSection(state.owed(player.getUUID())));
        root.add("custom", QuestLinkJson.customAuthoring(EditorPermissions.canAuthor(player)));
        return root;
    }
}
