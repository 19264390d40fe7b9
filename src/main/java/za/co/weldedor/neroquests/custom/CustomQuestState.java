/*
 * Keeps every custom chapter and quest, the editor allow list and the editor lock in one
 * saved-data object tied to the overworld, loaded and backed up through SavedDataRecovery. Reads
 * return unmodifiable views or Optionals. Package-private mutators change the collections and mark
 * the object dirty so it is written at the next save; removals, allow-list changes and lock
 * changes mark it only when something actually changed. Editors can change a copy and commit it
 * with adopt. Persistence goes through codec, which writes rows as lists and rebuilds them in
 * fromRows. export and erase produce and remove one player's authored data.
 */
package za.co.weldedor.neroquests.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.neroquests.data.SavedDataRecovery;
import za.co.weldedor.neroquests.quest.QuestSource;

/**
 * Saved data holding custom chapters and quests, the editor allow list and the editor lock.
 * Persisted through {@link #codec()}.
 */
public final class CustomQuestState extends SavedData {

    /**
     * NAME identifies the data to SavedDataRecovery for loading and backups, and ID keys the
     * SavedDataType.
     */
    public static final String NAME = "neroquests:custom_quests";
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroquests", "custom_quests");
    public static final SavedDataType<CustomQuestState> TYPE =
            SavedDataCompat.type(ID, CustomQuestState::new, codec());

    /**
     * Keyed by slug. Insertion order sets the order of the saved chapter list.
     */
    private final Map<String, CustomChapter> chapters = new LinkedHashMap<>();
    /**
     * Keyed by full quest id. Insertion order sets both the saved order and the order questsOf
     * returns.
     */
    private final Map<Identifier, CustomQuest> quests = new LinkedHashMap<>();
    /**
     * A set, so a player appears at most once. It is stored by insertion order.
     */
    private final Set<UUID> allowList = new LinkedHashSet<>();
    private boolean locked;

    public static CustomQuestState get(MinecraftServer server) {
        // Always uses the overworld's storage, whichever level the caller is in.
        return SavedDataRecovery.get(server.overworld(), TYPE, CustomQuestState::new, NAME);
    }

    public void backupNow(MinecraftServer server) {
        SavedDataRecovery.backupNow(server.overworld(), TYPE, this, NAME, server.registryAccess());
    }

    public Map<String, CustomChapter> chapters() {
        // A read-only view: callers cannot change it, but it reflects later changes to the store.
        return Collections.unmodifiableMap(chapters);
    }

    public Map<Identifier, CustomQuest> quests() {
        return Collections.unmodifiableMap(quests);
    }

    public Optional<CustomChapter> chapter(String slug) {
        return Optional.ofNullable(chapters.get(slug));
    }

    public Optional<CustomQuest> quest(Identifier id) {
        return Optional.ofNullable(quests.get(id));
    }

    /**
     * Scans every quest and compares the stored slug string. It returns a new mutable list, which
     * is empty for an unknown slug.
     */
    public List<CustomQuest> questsOf(String slug) {
        List<CustomQuest> out = new ArrayList<>();
        for (CustomQuest quest : quests.values()) {
            if (quest.chapter().equals(slug)) {
                out.add(quest);
            }
        }
        return out;
    }

    public boolean questSlugTaken(String chapterSlug, String questSlug) {
        // Rebuilds the id as custom:<chapter>/<quest>, so chapter "intro" and quest "mine" look up
        // custom:intro/mine; a quest whose id has another shape is never matched.
        return quests.containsKey(Identifier.fromNamespaceAndPath("custom", chapterSlug + "/" + questSlug));
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isAllowed(UUID player) {
        // A null player is never allowed.
        return player != null && allowList.contains(player);
    }

    public int allowListSize() {
        return allowList.size();
    }

    void putChapter(CustomChapter chapter) {
        // Checked before the put, so a rejected chapter leaves the map untouched; an existing
        // chapter with the same slug is replaced.
        requireCustom(chapter.id());
        chapters.put(chapter.slug(), chapter);
        setDirty();
    }

    void removeChapter(String slug) {
        if (chapters.remove(slug) != null) {
            setDirty();
        }
    }

    void putQuest(CustomQuest quest) {
        // Same guard as for chapters; a quest with the same id is replaced.
        requireCustom(quest.id());
        quests.put(quest.id(), quest);
        setDirty();
    }

    /** Rejects null ids and ids whose source is not {@link QuestSource#CUSTOM}. */
    static void requireCustom(Identifier id) {
        if (id == null || QuestSource.of(id) != QuestSource.CUSTOM) {
            throw new IllegalArgumentException("the custom quest store holds custom ids only");
        }
    }

    void removeQuest(Identifier id) {
        if (quests.remove(id) != null) {
            setDirty();
        }
    }

    boolean allow(UUID player) {
        // Set.add returns false for a player already present, so a repeat call neither marks the
        // state dirty nor reports a change.
        boolean changed = allowList.add(player);
        if (changed) {
            setDirty();
        }
        return changed;
    }

    boolean deny(UUID player) {
        boolean changed = allowList.remove(player);
        if (changed) {
            setDirty();
        }
        return changed;
    }

    boolean setLocked(boolean value) {
        // Setting the current value reports false and does not mark the state dirty.
        if (locked == value) {
            return false;
        }
        locked = value;
        setDirty();
        return true;
    }

    /**
     * A detached copy. Edits can be made on it and then taken over with {@link #adopt}, which
     * replaces the chapters and quests in one step.
     */
    CustomQuestState copy() {
        // Copies only the entries, so both states share the CustomQuest records, which cannot be
        // changed in place.
        CustomQuestState copy = new CustomQuestState();
        copy.chapters.putAll(chapters);
        copy.quests.putAll(quests);
        copy.allowList.addAll(allowList);
        copy.locked = locked;
        return copy;
    }

    /**
     * Takes only chapters and quests; the preview's allow list and lock are ignored. The state is
     * marked dirty even if nothing differs.
     */
    void adopt(CustomQuestState preview) {
        chapters.clear();
        chapters.putAll(preview.chapters);
        quests.clear();
        quests.putAll(preview.quests);
        setDirty();
    }

    /** What this player authored, and whether they are on the allow list, in plain JSON. */
    public JsonObject export(UUID player) {
        JsonObject root = new JsonObject();
        JsonArray authored = new JsonArray();
        // Only quests whose author is this player are listed, so quests without an author never
        // appear.
        for (CustomQuest quest : quests.values()) {
            if (!quest.authoredBy(player)) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", quest.id().toString());
            // Writes the chapter id derived from the slug, not the raw slug.
            row.addProperty("chapter", quest.chapterId().toString());
            row.addProperty("title", quest.title());
            if (!quest.description().isEmpty()) {
                row.addProperty("description", quest.description());
            }
            row.addProperty("created_at", quest.createdAt());
            row.addProperty("updated_at", quest.updatedAt());
            authored.add(row);
        }
        root.add("authored_custom_quests", authored);
        root.addProperty("editor_allow_list", isAllowed(player));
        return root;
    }

    /**
     * Drops this player's authorship from their quests (content kept) and removes them from the
     * allow list.
     */
    public boolean erase(UUID player) {
        // Starts from the allow-list removal so that removal alone counts as a change.
        boolean changed = allowList.remove(player);
        for (Map.Entry<Identifier, CustomQuest> entry : quests.entrySet()) {
            if (entry.getValue().authoredBy(player)) {
                // Entry.setValue replaces the quest in place during iteration without changing the
                // map's order or structure.
                entry.setValue(entry.getValue().withoutAuthor());
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * Written into every save as the "format" field.
     */
    private static final int FORMAT = 1;

    private static Codec<CustomQuestState> codec() {
        // Chapters and quests are written as lists in map order and the allow list as UUID
        // strings. Absent fields load as empty lists or false.
        return RecordCodecBuilder.create(inst -> inst.group(
                Codec.INT.optionalFieldOf("format", FORMAT).forGetter(s -> FORMAT),
                CustomChapter.CODEC.listOf().optionalFieldOf("chapters", List.of())
                        .forGetter(s -> List.copyOf(s.chapters.values())),
                CustomQuest.CODEC.listOf().optionalFieldOf("quests", List.of())
                        .forGetter(s -> List.copyOf(s.quests.values())),
                Codec.STRING.listOf().optionalFieldOf("editor_allow_list", List.of())
                        .forGetter(s -> s.allowList.stream().map(UUID::toString).toList()),
                Codec.BOOL.optionalFieldOf("editor_locked", false).forGetter(s -> s.locked)
        ).apply(inst, (format, chapters, quests, allowList, locked) ->
                fromRows(format, chapters, quests, allowList, locked)));
    }

    /**
     * Gives package code the same codec that TYPE uses for saving.
     */
    static Codec<CustomQuestState> persistenceCodec() {
        return codec();
    }

    /** Rebuilds the state from stored rows, skipping non-custom quests and invalid player ids. */
    private static CustomQuestState fromRows(Integer format, List<CustomChapter> chapters,
                                             List<CustomQuest> quests, List<String> allowList,
                                             Boolean locked) {
        CustomQuestState state = new CustomQuestState();
        for (CustomChapter chapter : chapters) {
            // Keyed by slug, so when two rows share a slug the later row wins.
            state.chapters.put(chapter.slug(), chapter);
        }
        for (CustomQuest quest : quests) {
            // Filters instead of calling requireCustom, so a non-custom row is dropped instead of
            // failing the whole load.
            if (QuestSource.of(quest.id()) == QuestSource.CUSTOM) {
                state.quests.put(quest.id(), quest);
            }
        }
        for (String raw : allowList) {
            try {
                state.allowList.add(UUID.fromString(raw));
            } catch (IllegalArgumentException ignored) {
                // An invalid id is skipped.
            }
        }
        state.locked = locked;
        return state;
    }
}
