/*
 * Holds one player-authored quest as an immutable record whose objectives and rewards stay as JSON
 * strings, saved and loaded through CODEC with the layout position nested under "node". Loading
 * goes through decode, which copies the lists and turns an unreadable author string into no
 * author. Readers call objectives, rewards or toQuest, which parse that JSON strictly and give
 * empty on any failure. Edits return a new record from a with method or create, which turn lists
 * back into JSON through encode; most of them stamp updatedAt with the caller's time. The escrow
 * list lines up with the rewards list by index.
 */
package za.co.weldedor.neroquests.custom;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.QuestScope;
import za.co.weldedor.neroquests.quest.RewardSpec;

/**
 * One player-authored quest. Objectives and rewards are kept as JSON text and decoded on demand;
 * {@link #escrow} holds one amount per reward, by index.
 */
public record CustomQuest(
        Identifier id,
        String chapter,
        String title,
        String description,
        Identifier icon,
        int x,
        int y,
        List<Identifier> prerequisites,
        String objectivesJson,
        String rewardsJson,
        boolean repeatable,
        int cooldownSeconds,
        Optional<UUID> createdBy,
        long createdAt,
        long updatedAt,
        List<Integer> escrow) {

    /**
     * Absent fields take defaults on load: empty description, the default icon, node (0, 0), empty
     * lists, "[]" for objectives and rewards, not repeatable, zero cooldown and zero times. The
     * author is written as a UUID string and left out when absent, and x and y are written through
     * a Node built from the record.
     */
    public static final Codec<CustomQuest> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Identifier.CODEC.fieldOf("id").forGetter(CustomQuest::id),
            Codec.STRING.fieldOf("chapter").forGetter(CustomQuest::chapter),
            Codec.STRING.fieldOf("title").forGetter(CustomQuest::title),
            Codec.STRING.optionalFieldOf("description", "").forGetter(CustomQuest::description),
            Identifier.CODEC.optionalFieldOf("icon", Quest.DEFAULT_ICON).forGetter(CustomQuest::icon),
            Node.CODEC.optionalFieldOf("node", new Node(0, 0)).forGetter(q -> new Node(q.x(), q.y())),
            Identifier.CODEC.listOf().optionalFieldOf("prerequisites", List.of()).forGetter(CustomQuest::prerequisites),
            Codec.STRING.optionalFieldOf("objectives", "[]").forGetter(CustomQuest::objectivesJson),
            Codec.STRING.optionalFieldOf("rewards", "[]").forGetter(CustomQuest::rewardsJson),
            Codec.BOOL.optionalFieldOf("repeatable", Boolean.FALSE).forGetter(CustomQuest::repeatable),
            Codec.INT.optionalFieldOf("cooldown_seconds", 0).forGetter(CustomQuest::cooldownSeconds),
            Codec.STRING.optionalFieldOf("created_by").forGetter(q -> q.createdBy().map(UUID::toString)),
            Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(CustomQuest::createdAt),
            Codec.LONG.optionalFieldOf("updated_at", 0L).forGetter(CustomQuest::updatedAt),
            Codec.INT.listOf().optionalFieldOf("escrow", List.of()).forGetter(CustomQuest::escrow)
    ).apply(inst, CustomQuest::decode));

    /** Builds the record from codec fields; an unparsable author id becomes no author. */
    private static CustomQuest decode(
            Identifier id, String chapter, String title, String description, Identifier icon,
            Node node, List<Identifier> prerequisites, String objectives, String rewards,
            Boolean repeatable, Integer cooldown, Optional<String> createdBy,
            Long createdAt, Long updatedAt, List<Integer> escrow) {
        // The boxed codec values unbox here, and List.copyOf makes both lists unmodifiable so the
        // record cannot change through the decoder's lists.
        return new CustomQuest(id, chapter, title, description, icon, node.x(), node.y(),
                List.copyOf(prerequisites), objectives, rewards, repeatable, cooldown,
                createdBy.flatMap(CustomQuest::uuid), createdAt, updatedAt, List.copyOf(escrow));
    }

    /**
     * Returns empty instead of throwing, so a malformed created_by string loads as a quest with no
     * author rather than failing.
     */
    private static Optional<UUID> uuid(String raw) {
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /** The layout position, stored as one nested "node" object. */
    private record Node(int x, int y) {
        /**
         * Each coordinate defaults to 0 on its own, so a node holding only "x": 4 loads as (4, 0).
         */
        static final Codec<Node> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.INT.optionalFieldOf("x", 0).forGetter(Node::x),
                Codec.INT.optionalFieldOf("y", 0).forGetter(Node::y)
        ).apply(inst, Node::of));

        /**
         * Adapts the codec's boxed Integer values to the int constructor.
         */
        private static Node of(Integer x, Integer y) {
            return new Node(x, y);
        }
    }

    /** The id of the chapter this quest belongs to. */
    public Identifier chapterId() {
        // Recomputed on each call from the stored chapter slug; the record keeps the slug, not the
        // id.
        return CustomChapter.idOf(chapter);
    }

    /** The objectives, or empty when the stored JSON does not decode. */
    public Optional<List<ObjectiveSpec>> objectives() {
        // Parses objectivesJson again on every call; nothing is cached.
        return decodeList(objectivesJson, ObjectiveSpec.CODEC);
    }

    public Optional<List<RewardSpec>> rewards() {
        return decodeList(rewardsJson, RewardSpec.CODEC);
    }

    /** Assembled into a real {@link Quest}, or empty when objectives or rewards do not decode. */
    public Optional<Quest> toQuest() {
        // Both lists are decoded before the check, so a failure in either one gives empty. The
        // built quest is always PLAYER scoped and gets Optional.empty() as its last argument.
        Optional<List<ObjectiveSpec>> objectives = objectives();
        Optional<List<RewardSpec>> rewards = rewards();
        if (objectives.isEmpty() || rewards.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Quest(
                id,
                title,
                description,
                icon,
                prerequisites,
                objectives.get(),
                rewards.get(),
                QuestScope.PLAYER,
                Optional.empty()));
    }

    public boolean authoredBy(UUID player) {
        // False for a null player or a quest without an author, so a quest passed through
        // withoutAuthor matches no one.
        return player != null && createdBy.isPresent() && createdBy.get().equals(player);
    }

    /** The escrow held against reward {@code index}, zero for anything unescrowed. */
    public int escrowAt(int index) {
        // With escrow [5, -2], index 0 gives 5, index 1 gives 0 because negatives clamp to zero,
        // and index 2 or -1 gives 0 because it is out of range.
        return index >= 0 && index < escrow.size() ? Math.max(0, escrow.get(index)) : 0;
    }

    public boolean escrowed() {
        // True as soon as any entry exists, even when every entry is zero.
        return !escrow.isEmpty();
    }

    public CustomQuest withText(String newTitle, String newDescription, Identifier newIcon, long now) {
        // Keeps createdAt and sets updatedAt to now; the same pattern holds for the other stamping
        // with methods.
        return new CustomQuest(id, chapter, newTitle, newDescription, newIcon, x, y, prerequisites,
                objectivesJson, rewardsJson, repeatable, cooldownSeconds, createdBy, createdAt, now, escrow);
    }

    public CustomQuest withNode(int newX, int newY, long now) {
        return new CustomQuest(id, chapter, title, description, icon, newX, newY, prerequisites,
                objectivesJson, rewardsJson, repeatable, cooldownSeconds, createdBy, createdAt, now, escrow);
    }

    public CustomQuest withPrerequisites(List<Identifier> newPrerequisites, long now) {
        // List.copyOf detaches the record from the caller's list.
        return new CustomQuest(id, chapter, title, description, icon, x, y, List.copyOf(newPrerequisites),
                objectivesJson, rewardsJson, repeatable, cooldownSeconds, createdBy, createdAt, now, escrow);
    }

    public CustomQuest withObjectives(List<ObjectiveSpec> objectives, long now) {
        // Only the objectives are re-encoded; rewards and escrow keep their current order.
        return new CustomQuest(id, chapter, title, description, icon, x, y, prerequisites,
                encode(objectives, ObjectiveSpec.CODEC), rewardsJson,
                repeatable, cooldownSeconds, createdBy, createdAt, now, escrow);
    }

    public CustomQuest withRewards(List<RewardSpec> rewards, List<Integer> newEscrow, long now) {
        // Rewards and escrow are replaced together so escrow index i keeps matching reward i; the
        // caller must pass escrow in the new reward order.
        return new CustomQuest(id, chapter, title, description, icon, x, y, prerequisites,
                objectivesJson, encode(rewards, RewardSpec.CODEC),
                repeatable, cooldownSeconds, createdBy, createdAt, now, List.copyOf(newEscrow));
    }

    /** Replaces the escrow alone, leaving {@code updatedAt} as it was. */
    public CustomQuest withEscrow(List<Integer> newEscrow) {
        return new CustomQuest(id, chapter, title, description, icon, x, y, prerequisites,
                objectivesJson, rewardsJson, repeatable, cooldownSeconds, createdBy, createdAt, updatedAt,
                List.copyOf(newEscrow));
    }

    public CustomQuest withRepeat(boolean newRepeatable, int newCooldown, long now) {
        // Turning repeat off forces the cooldown to 0: withRepeat(false, 300, t) stores 0, while
        // withRepeat(true, 300, t) stores 300.
        return new CustomQuest(id, chapter, title, description, icon, x, y, prerequisites,
                objectivesJson, rewardsJson, newRepeatable,
                newRepeatable ? newCooldown : 0, createdBy, createdAt, now, escrow);
    }

    /** Drops the author while keeping the quest's content. */
    public CustomQuest withoutAuthor() {
        // updatedAt is kept, so removing the author does not count as an edit.
        return new CustomQuest(id, chapter, title, description, icon, x, y, prerequisites,
                objectivesJson, rewardsJson, repeatable, cooldownSeconds, Optional.empty(), createdAt, updatedAt, escrow);
    }

    public static CustomQuest create(Identifier id, String chapter, String title, Identifier icon,
                                     int x, int y, List<ObjectiveSpec> objectives, Optional<UUID> author, long now) {
        // A new quest starts with an empty description, no prerequisites, "[]" rewards, no repeat,
        // no escrow, and both timestamps set to now.
        return new CustomQuest(id, chapter, title, "", icon, x, y, List.of(),
                encode(objectives, ObjectiveSpec.CODEC), "[]", false, 0, author, now, now, List.of());
    }

    public static <T> String encode(List<T> values, Codec<T> codec) {
        // Encodes the list as a JSON array and stores its compact text. A codec failure throws
        // IllegalStateException, so a with method fails instead of storing text that could not be
        // read back.
        return codec.listOf()
                .encodeStart(JsonOps.INSTANCE, new ArrayList<>(values))
                .result()
                .map(Object::toString)
                .orElseThrow(() -> new IllegalStateException("custom quest list could not be encoded"));
    }

    /** Strictly decodes a JSON list, or empty when the text or any element does not decode. */
    private static <T> Optional<List<T>> decodeList(String json, Codec<T> codec) {
        try {
            // JsonParser.parseString throws on malformed text, and the catch below turns that into
            // empty. The error callback discards the messages.
            return QuestDefinitions.decodeStrict(
                    codec.listOf().parse(JsonOps.INSTANCE, JsonParser.parseString(json)),
                    error -> { }).map(List::copyOf);
        } catch (RuntimeException e) {
            // Any runtime failure during parsing or decoding becomes empty, so bad stored text
            // gives empty instead of an exception.
            return Optional.empty();
        }
    }

}
