package za.co.weldedor.neroquests.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroquests.network.QuestSync;
import za.co.weldedor.neroquests.quest.EditorPermissions;
import za.co.weldedor.neroquests.quest.engine.SeenChannels;

/**
 * Builds the editor stanza of the state reply and keeps editor state coherent when a player's authoring authority
 * changes: the last published authority per player is tracked, and a flip marks that player's definitions dirty.
 */
public final class EditorSync {
    private EditorSync() {
    }

    /** JSON member of the editor stanza that feeds the mode toggle. */
    public static final String CAN_AUTHOR = "can_author";

    /** Last published authority per online player; pruned as players leave. */
    private static final Map<UUID, Boolean> LAST = new HashMap<>();

    /** The editor stanza of the state reply: authority and, for the authorised, mirrors of the server's limits. */
    public static JsonObject info(MinecraftServer server, ServerPlayer player) {
        CustomQuestState state = CustomQuestState.get(server);
        boolean canAuthor = EditorPermissions.canAuthor(player);
        // Recording here gives sweep its baseline, so a player who never received this stanza is
        // never treated as flipped. Every access to LAST holds its monitor.
        synchronized (LAST) {
            LAST.put(player.getUUID(), canAuthor);
        }
        JsonObject info = new JsonObject();
        info.addProperty(CAN_AUTHOR, canAuthor);
        // An unauthorised player gets only can_author and the authored list, with no limits,
        // counts or channels.
        if (canAuthor) {
            CustomLimits limits = CustomLimits.current();
            info.addProperty("locked", state.isLocked());
            info.addProperty("escrow", limits.escrow());
            // Advisory mirror of the limits so the editor can refuse at the field.
            JsonObject caps = new JsonObject();
            caps.addProperty("max_quests", limits.maxQuests());
            caps.addProperty("max_chapters", limits.maxChapters());
            caps.addProperty("max_objectives", CustomLimits.MAX_OBJECTIVES);
            caps.addProperty("max_rewards", CustomLimits.MAX_REWARDS);
            caps.addProperty("max_stacks", limits.maxStacks());
            caps.addProperty("max_xp", limits.maxXp());
            caps.addProperty("max_currency", limits.maxCurrency());
            // These literals must match the bounds hard-coded in CustomRules, or the editor will
            // accept text the server rejects.
            caps.addProperty("title_max", 64);
            caps.addProperty("description_max", 512);
            caps.addProperty("label_max", 64);
            caps.addProperty("coord_min", CustomLimits.MIN_COORD);
            caps.addProperty("coord_max", CustomLimits.MAX_COORD);
            // Bounds for the completion-cooldown selector, in seconds.
            caps.addProperty("cooldown_min", CustomLimits.MIN_COOLDOWN_SECONDS);
            caps.addProperty("cooldown_max", CustomLimits.MAX_COOLDOWN_SECONDS);
            caps.addProperty("escrow_copies_max", CustomLimits.MAX_ESCROW_COPIES);
            caps.addProperty("prerequisites_max", CustomQuests.MAX_PREREQUISITES);
            info.add("limits", caps);

            JsonObject counts = new JsonObject();
            counts.addProperty("quests", state.quests().size());
            counts.addProperty("chapters", state.chapters().size());
            info.add("counts", counts);
            // Every channel the server has seen, for the editor's suggestions.
            JsonArray channels = new JsonArray();
            for (Identifier channel : SeenChannels.sortedIds()) {
                channels.add(channel.toString());
            }
            info.add("channels", channels);
        }
        // The quests this player authored are listed regardless of authority.
        JsonArray authored = new JsonArray();
        // Authored quests are listed even when authority is lost, so a player can still see their
        // own quests.
        for (CustomQuest quest : state.quests().values()) {
            if (quest.authoredBy(player.getUUID())) {
                authored.add(quest.id().toString());
            }
        }
        info.add("authored", authored);
        return info;
    }

    /**
     * Find online players whose editor authority flipped since it was last recorded and mark their definitions dirty;
     * players no longer online are dropped from the record.
     */
    public static void sweep(MinecraftServer server) {
        List<ServerPlayer> online = server.getPlayerList().getPlayers();
        Set<UUID> present = new HashSet<>();
        for (ServerPlayer player : online) {
            UUID uuid = player.getUUID();
            present.add(uuid);
            Boolean last;
            // The lock covers only the read. The permission check and the dirty marking run
            // outside it.
            synchronized (LAST) {
                last = LAST.get(uuid);
            }
            // Fan out only on an actual flip; a player with no recorded authority is skipped.
            if (flipped(last, EditorPermissions.canAuthor(player))) {
                QuestSync.markDefinitionsDirty(uuid);
            }
        }
        synchronized (LAST) {
            // A player who leaves loses their record, so on return no flip is seen until info has
            // run once.
            LAST.keySet().retainAll(present);
        }
    }

    /** A flip is a change from a recorded value; no recorded value is never a flip. */
    public static boolean flipped(Boolean last, boolean now) {
        // After the null check, last is unboxed, so this compares values rather than Boolean
        // references.
        return last != null && last != now;
    }

    /** Mark one player's definitions dirty. */
    public static void markDirty(UUID player) {
        QuestSync.markDefinitionsDirty(player);
    }

    /** Mark every player's definitions dirty. */
    public static void markAllDirty() {
        QuestSync.markDefinitionsDirtyAll();
    }

    /** Server stopped: the recorded authority dies with the session. */
    static void serverStopped() {
        // Clearing the record means a new session starts with no baseline and so sees no flips.
        synchronized (LAST) {
            LAST.clear();
        }
    }
}
