/*
 * Keeps the client's view of quests, chapters, their editor sidecars and the editor stanza in one
 * immutable Snapshot, which readers take from the volatile current field. Definition pages come in
 * through acceptPage and are gathered by a DefinitionPager.Assembler. Only when it yields a
 * complete list does apply parse every entry into fresh maps and swap in a new snapshot. Editor
 * state arrives on its own and replaces only the stanza, keeping the quests and chapters in place.
 * Every swap, clear included, raises generation so screens can tell the data changed.
 */
package za.co.weldedor.neroquests.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.custom.EditorSync;
import za.co.weldedor.neroquests.network.DefinitionPager;
import za.co.weldedor.neroquests.network.SyncPayloads;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;

/**
 * The client's copy of the quests and chapters the server lets this player see, with each one's
 * editor sidecar, and the editor stanza. Replaced whole when a new set has fully arrived; screens
 * watch {@link #generation()}.
 */
public final class ClientQuestDefinitions {
    /** One consistent copy, swapped in at once so the render thread never sees half a sync. */
    private record Snapshot(Map<Identifier, Quest> quests, Map<Identifier, Chapter> chapters,
                            Map<Identifier, JsonObject> extras, JsonObject editor) {
    }

    /**
     * The empty editor object means editor reads never see null before the first sync; clear goes
     * back to this.
     */
    private static final Snapshot EMPTY = new Snapshot(Map.of(), Map.of(), Map.of(), new JsonObject());
    /**
     * Collects pages per sync id across calls until one sync is complete.
     */
    private static final DefinitionPager.Assembler<String> PAGES = new DefinitionPager.Assembler<>();
    /**
     * volatile and replaced whole, so a reader on another thread gets either the old snapshot or
     * the new one, never a mix.
     */
    private static volatile Snapshot current = EMPTY;
    /**
     * Raised after every swap, editor-only updates and clear included; screens compare it with the
     * value they last saw.
     */
    private static volatile int generation;

    private ClientQuestDefinitions() {
    }

    public static Optional<Quest> quest(Identifier id) {
        return Optional.ofNullable(current.quests().get(id));
    }

    public static Map<Identifier, Quest> quests() {
        return current.quests();
    }

    public static Optional<Chapter> chapter(Identifier id) {
        return Optional.ofNullable(current.chapters().get(id));
    }

    public static List<Chapter> allChapters() {
        // A copy, so the caller's list does not change with later syncs; the order is the arrival
        // order apply kept.
        return List.copyOf(current.chapters().values());
    }

    public static int generation() {
        return generation;
    }

    public static boolean isEmpty() {
        // True before the first full sync, after clear, and also when every synced entry failed to
        // decode.
        return current.quests().isEmpty() && current.chapters().isEmpty();
    }

    /** The editor stanza; an empty object before the first sync. */
    public static JsonObject editorInfo() {
        return current.editor();
    }

    public static boolean canAuthor() {
        JsonElement value = current.editor().get(EditorSync.CAN_AUTHOR);
        // An absent member gives false; a present one is read as a boolean.
        return value != null && value.getAsBoolean();
    }

    public static boolean authoredByMe(Identifier quest) {
        return ids("authored").contains(quest);
    }

    /** The custom-event channels the server has seen, from the stanza. */
    public static List<Identifier> seenChannels() {
        return ids("channels");
    }

    /** The editor sidecar of a quest or chapter; empty for one without. */
    public static JsonObject customExtra(Identifier id) {
        JsonObject extra = current.extras().get(id);
        // apply stores whatever "extra" holds, null when absent, so a missing sidecar and an
        // unknown id both come back as a new empty object.
        return extra == null ? new JsonObject() : extra;
    }

    /**
     * A missing or non-array member gives an empty list, and elements that are not valid
     * identifiers are dropped, e.g. ["a:b", "Not Valid"] gives [a:b].
     */
    private static List<Identifier> ids(String member) {
        List<Identifier> out = new ArrayList<>();
        JsonElement list = current.editor().get(member);
        if (list != null && list.isJsonArray()) {
            list.getAsJsonArray().forEach(element -> {
                Identifier id = Identifier.tryParse(element.getAsString());
                if (id != null) out.add(id);
            });
        }
        return out;
    }

    public static void acceptEditorState(SyncPayloads.EditorState payload) {
        JsonElement json = JsonParser.parseString(payload.json());
        Snapshot old = current;
        // Only the stanza changes; quests, chapters and extras stay from the snapshot in place.
        current = new Snapshot(old.quests(), old.chapters(), old.extras(),
                json.isJsonObject() ? json.getAsJsonObject() : new JsonObject());
        generation++;
    }

    public static void acceptPage(SyncPayloads.DefinitionsPage page) {
        // The assembler yields the entries only when every page of a sync has arrived; until then
        // nothing visible changes.
        PAGES.accept(page.syncId(), page.index(), page.total(), page.entries()).ifPresent(ClientQuestDefinitions::apply);
    }

    private static void apply(List<String> entries) {
        Map<Identifier, Quest> quests = new LinkedHashMap<>();
        Map<Identifier, Chapter> chapters = new LinkedHashMap<>();
        Map<Identifier, JsonObject> extras = new LinkedHashMap<>();
        for (String text : entries) {
            // Each entry names either a quest or a chapter, with its "data" and "extra"; an entry
            // with neither key is skipped.
            JsonObject entry = JsonParser.parseString(text).getAsJsonObject();
            JsonObject extra = entry.getAsJsonObject("extra");
            if (entry.has("quest")) {
                Identifier id = Identifier.parse(entry.get("quest").getAsString());
                // decodeStrict logs and yields nothing on failure, so a bad quest is left out
                // while its extra is still stored below.
                QuestDefinitions.decodeStrict(Quest.DATA_CODEC.parse(JsonOps.INSTANCE, entry.get("data")), error ->
                        NeroQuestsCommon.LOGGER.warn("[NeroQuests] Synced quest {} could not be read: {}", id, error))
                        .ifPresent(data -> quests.put(id, new Quest(id, data)));
                extras.put(id, extra);
            } else if (entry.has("chapter")) {
                Identifier id = Identifier.parse(entry.get("chapter").getAsString());
                QuestDefinitions.decodeStrict(Chapter.DATA_CODEC.parse(JsonOps.INSTANCE, entry.get("data")), error ->
                        NeroQuestsCommon.LOGGER.warn("[NeroQuests] Synced chapter {} could not be read: {}", id, error))
                        .ifPresent(data -> chapters.put(id, new Chapter(id, data)));
                extras.put(id, extra);
            }
        }
        // The editor stanza is carried over from the snapshot current at swap time, so an editor
        // update that came before the pages finished is kept.
        current = new Snapshot(Collections.unmodifiableMap(quests), Collections.unmodifiableMap(chapters), extras,
                current.editor());
        generation++;
    }

    public static void clear() {
        // Gathered pages are dropped along with the snapshot, and generation still rises so
        // screens watching it see the change.
        PAGES.clear();
        current = EMPTY;
        generation++;
    }
}
