/*
 * Pushes quest definitions and progress to clients once per tick, batched. Marks are taken under
 * the class lock, as per-player dirty sets or whole-server flags. On each tick, tick also marks
 * players whose open gates changed, and marks everyone when the definitions generation moves. It
 * then decides who is due, clears the marks, and sends outside the lock. A definitions send is an
 * editor-state payload followed by numbered pages that share one syncId. A progress send is one
 * payload, after which QuestUnlocks checks for unlock notices.
 */
package za.co.weldedor.neroquests.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.custom.CustomGraph;
import za.co.weldedor.neroquests.custom.CustomQuests;
import za.co.weldedor.neroquests.custom.EditorSync;
import za.co.weldedor.neroquests.data.QuestProgress;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.link.QuestLinkAlerts;
import za.co.weldedor.neroquests.platform.Services;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.QuestScope;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.engine.QuestEngine;

/**
 * Keeps each client's copy of the quests up to date: what changed is marked dirty, and once a tick
 * the marked players get their definitions (the editor stanza, then the quests they may see, in
 * pages) or their progress, followed by any quest-unlocked notice.
 */
public final class QuestSync {
    /**
     * Players due a definitions resend at the next tick; emptied by every tick.
     */
    private static final Set<UUID> DEFINITIONS_DIRTY = new HashSet<>();
    /**
     * Players due a progress resend at the next tick; emptied by every tick.
     */
    private static final Set<UUID> PROGRESS_DIRTY = new HashSet<>();
    /** The gates each player had open at the last sync; a change alters what they may see. */
    private static final Map<UUID, Set<Identifier>> GATES = new HashMap<>();
    /**
     * When set, tick sends definitions to every online player, then resets it.
     */
    private static boolean allDefinitions;
    private static boolean allProgress;
    /**
     * The last QuestDefinitions.generation() tick acted on; any difference marks all definitions
     * and progress as due, and stopping resets it to -1.
     */
    private static int seenGeneration = -1;
    /**
     * Grows by one per definitions send and is never reset, so pages from an older send carry a
     * different id.
     */
    private static int nextSyncId;

    private QuestSync() {
    }

    public static synchronized void markDefinitionsDirty(UUID player) {
        DEFINITIONS_DIRTY.add(player);
    }

    public static synchronized void markDefinitionsDirtyAll() {
        allDefinitions = true;
    }

    /** The custom content changed: everyone's definitions are resent. */
    public static synchronized void markCustomChanged() {
        // Same effect as markDefinitionsDirtyAll: everyone is resent, not just the authors.
        allDefinitions = true;
    }

    public static synchronized void markProgressDirty(UUID player) {
        PROGRESS_DIRTY.add(player);
    }

    public static synchronized void markAllProgressDirty() {
        allProgress = true;
    }

    /** A joining player gets everything. */
    public static synchronized void playerJoined(ServerPlayer player) {
        DEFINITIONS_DIRTY.add(player.getUUID());
        PROGRESS_DIRTY.add(player.getUUID());
    }

    public static synchronized void serverStopped() {
        // Dropping the remembered gates makes every player's first tick after a restart count as a
        // gate change.
        GATES.clear();
        DEFINITIONS_DIRTY.clear();
        PROGRESS_DIRTY.clear();
        allDefinitions = false;
        allProgress = false;
        seenGeneration = -1;
        // Also drops the unlock tracking kept by QuestUnlocks.
        QuestUnlocks.clear();
    }

    /** Sends what is due to each online player. */
    public static void tick(MinecraftServer server) {
        // The result is unused; the call only runs before generation() is compared under the lock.
        QuestDefinitions.questsForServer(server);
        List<ServerPlayer> definitions = new ArrayList<>();
        List<ServerPlayer> progress = new ArrayList<>();
        Set<UUID> online = new HashSet<>();
        // Only the choice of recipients happens under the lock; sending happens after it, so marks
        // made while sending wait for the next tick.
        synchronized (QuestSync.class) {
            if (QuestDefinitions.generation() != seenGeneration) {
                seenGeneration = QuestDefinitions.generation();
                allDefinitions = true;
                allProgress = true;
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                online.add(player.getUUID());
                Set<Identifier> gates = QuestEngine.openGatesFor(player);
                // Map.put returns the previous set, or null for a player not yet tracked, so a
                // first sighting or any change in gates marks both definitions and progress.
                if (!gates.equals(GATES.put(player.getUUID(), Set.copyOf(gates)))) {
                    DEFINITIONS_DIRTY.add(player.getUUID());
                    PROGRESS_DIRTY.add(player.getUUID());
                }
                if (allDefinitions || DEFINITIONS_DIRTY.contains(player.getUUID())) definitions.add(player);
                if (allProgress || PROGRESS_DIRTY.contains(player.getUUID())) progress.add(player);
            }
            // Marks for players who are not online are dropped too; playerJoined marks them again
            // when they return.
            DEFINITIONS_DIRTY.clear();
            PROGRESS_DIRTY.clear();
            // Forgets the gates of players who left, so after a rejoin their first tick counts as
            // a change.
            GATES.keySet().retainAll(online);
            allDefinitions = false;
            allProgress = false;
        }
        definitions.forEach(player -> sendDefinitions(server, player));
        progress.forEach(player -> sendProgress(server, player));
        QuestUnlocks.retainOnline(online);
    }

    private static void sendDefinitions(MinecraftServer server, ServerPlayer player) {
        Map<Identifier, Quest> quests = QuestDefinitions.questsForServer(server);
        // Visibility is worked out afresh from the player's current gates.
        Set<Identifier> visible = visibleTo(quests, QuestEngine.openGatesFor(player));

        List<String> entries = new ArrayList<>();
        Set<Identifier> shownChapters = new LinkedHashSet<>();
        for (Chapter chapter : QuestDefinitions.chaptersForServer(server).values()) {
            List<Chapter.Entry> placed = chapter.quests().stream().filter(e -> visible.contains(e.quest())).toList();
            // Spine chapters and chapters with no visible quest are never reported to
            // QuestLinkAlerts as shown.
            if (!placed.isEmpty() && chapter.source() != QuestSource.SPINE) {
                shownChapters.add(chapter.id());
            }
            // Every chapter is sent, even one with no visible entries; only its entry list is
            // filtered.
            Chapter.Data data = new Chapter.Data(chapter.title(), chapter.icon(), placed);
            // getOrThrow: a chapter that fails to encode aborts this player's whole send.
            entries.add(entry("chapter", chapter.id(), Chapter.DATA_CODEC.encodeStart(JsonOps.INSTANCE, data)
                    .getOrThrow(), CustomQuests.chapterSyncExtra(server, chapter.id())));
        }
        for (Identifier id : visible) {
            Quest quest = quests.get(id);
            Quest.Data data = new Quest.Data(quest.title(), quest.description(), quest.icon(), quest.prerequisites(),
                    quest.objectives(), quest.rewards(), quest.scope(), quest.visibleGate());
            // A quest whose data fails to encode is left out without a warning.
            Quest.DATA_CODEC.encodeStart(JsonOps.INSTANCE, data).result().ifPresent(json -> entries.add(
                    entry("quest", id, json, CustomQuests.questSyncExtra(server, id))));
        }
        // Each page's entries fit the page size less its header, measured as UTF bytes; an entry
        // too large for a page of its own is dropped with a warning.
        List<List<String>> pages = DefinitionPager.split(entries, DefinitionPager::utfSize,
                DefinitionPager.MAX_PAGE_BYTES - DefinitionPager.HEADER_BYTES,
                dropped -> NeroQuestsCommon.LOGGER.warn("[NeroQuests] A definition is too large to sync; left out."));
        int syncId;
        synchronized (QuestSync.class) {
            // Taken under the lock because nextSyncId is shared across sends.
            syncId = ++nextSyncId;
        }
        Services.NETWORK.sendToPlayer(player, new SyncPayloads.EditorState(EditorSync.info(server, player).toString()));
        for (int index = 0; index < pages.size(); index++) {
            // Each page carries its index and the page count, so the client can tell when a
            // syncId's set is whole.
            Services.NETWORK.sendToPlayer(player,
                    new SyncPayloads.DefinitionsPage(syncId, index, pages.size(), pages.get(index)));
        }
        QuestLinkAlerts.chaptersVisible(player.getUUID(), shownChapters);
    }

    private static String entry(String kind, Identifier id, JsonElement data, JsonObject extra) {
        JsonObject entry = new JsonObject();
        entry.addProperty(kind, id.toString());
        entry.add("data", data);
        // A null extra is sent as an empty object, so every entry has both data and extra keys.
        entry.add("extra", extra == null ? new JsonObject() : extra);
        return entry.toString();
    }

    private static void sendProgress(MinecraftServer server, ServerPlayer player) {
        QuestProgressState state = QuestProgressState.get(server);
        Map<Identifier, QuestProgress> shared = new LinkedHashMap<>();
        // Collects stored rows only for server-scope quests, in definition order; quests with no
        // row are skipped.
        QuestDefinitions.questsForServer(server).values().stream()
                .filter(quest -> quest.scope() == QuestScope.SERVER)
                .forEach(quest -> state.serverProgress(quest.id()).ifPresent(row -> shared.put(quest.id(), row)));
        Services.NETWORK.sendToPlayer(player, new SyncPayloads.Progress(state.playerProgress(player.getUUID()), shared));
        // Runs after the progress payload, so any unlock notice follows the progress it reflects.
        QuestUnlocks.check(server, player);
    }

    /** The quests a player sees: visible through the open gates, less those that depend on one they cannot see. */
    public static Set<Identifier> visibleTo(Map<Identifier, Quest> quests, Set<Identifier> gates) {
        // Insertion order keeps the definitions' order for the sent quests.
        Set<Identifier> visible = new LinkedHashSet<>();
        quests.values().stream().filter(quest -> quest.isVisible(gates)).forEach(quest -> visible.add(quest.id()));
        hideUnseenReferences(quests, visible);
        return visible;
    }

    /**
     * Removes from {@code visible} every quest that depends, as a prerequisite or a quest_complete
     * objective, on a quest the player cannot see, until none is left.
     */
    public static void hideUnseenReferences(Map<Identifier, Quest> definitions, Set<Identifier> visible) {
        boolean changed = true;
        while (changed) {
            // Loops because hiding one quest can strand another; dependencies missing from the
            // definitions are ignored. Example: A is hidden, B needs A, C needs B, and C comes
            // before B. The first pass removes only B, the second removes C, and the third changes
            // nothing and ends the loop.
            changed = visible.removeIf(id -> CustomGraph.dependenciesOf(definitions.get(id)).stream()
                    .anyMatch(dependency -> definitions.containsKey(dependency) && !visible.contains(dependency)));
        }
    }
}
