/*
 * Defines the quest editor's client-server messages: one nested record per editor operation plus a
 * Result reply. Each record gets a Type named "neroquests:editor/<path>" and a StreamCodec. The
 * codec's encoder and decoder must touch the same fields in the same order, starting with the
 * varint requestId. Shared static helpers bound strings, parse ids, encode optional ids as a
 * presence flag followed by the id, and range-check list counts. A broken limit throws
 * EncoderException on the sending side or DecoderException on the receiving side. Result.of and
 * toEditResult convert between the wire reply and EditResult, with an empty key standing for no
 * key.
 */
package za.co.weldedor.neroquests.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.custom.EditResult;

/**
 * The quest editor's wire protocol: one request payload per editor operation, plus the
 * result reply.
 *
 * <p>Each record carries typed fields and size-bounded strings; structured content
 * (objectives, rewards) travels as JSON inside a bounded string.
 *
 * <p>Every request carries a client-chosen {@code requestId} that the matching
 * {@link Result} echoes.
 */
public final class EditorPayloads {
    /** Resource-id string length (namespace:path). */
    public static final int MAX_ID = 256;
    /**
     * Limit for chapter and quest titles, passed to both writeText and readText so the two sides
     * agree.
     */
    public static final int MAX_TITLE = 256;
    /**
     * Only UpdateQuest carries a description, so only its codec uses this limit.
     */
    public static final int MAX_DESCRIPTION = 2048;
    /** Objectives/rewards JSON text. */
    public static final int MAX_JSON = 32_768;
    /**
     * Checked twice for SetPrerequisites: the encoder throws before writing anything, and the
     * decoder rejects the announced count through readCount.
     */
    public static final int MAX_PREREQUISITES = 16;
    /** Bound on the result key (a translation key). */
    public static final int MAX_KEY = 128;
    /**
     * Per-argument length for Result. The encoder truncates to it rather than failing, while the
     * decoder still enforces it.
     */
    public static final int MAX_ARG = 256;
    /**
     * Result encoding silently drops arguments past this count; decoding rejects a larger count
     * outright.
     */
    public static final int MAX_ARGS = 8;

    /**
     * Accepts lowercase, digit and underscore segments joined by dots, with at least two segments.
     * "message.neroquests.editor.bad_request" passes, while "bad_request" (no dot) or "Message.x"
     * (uppercase) fail.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+)+");

    /**
     * Holder for constants, helpers and nested records only, so it is never instantiated.
     */
    private EditorPayloads() {}

    /**
     * T is inferred from the field the result is assigned to. For example,
     * payloadType("create_chapter") yields the id neroquests:editor/create_chapter.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("neroquests", "editor/" + path));
    }

    /** Reads a bounded string through the binary codec. */
    static String readText(FriendlyByteBuf buf, int max) {
        // The max is handed to readUtf as its own length limit, so oversized incoming text fails
        // the decode instead of being truncated.
        return buf.readUtf(max);
    }

    /** Writes a bounded string, rejecting over-cap text on encode. */
    static void writeText(FriendlyByteBuf buf, String value, int max) {
        // A null value is sent as an empty string, so a decoded record never holds null text; a
        // null title arrives as "".
        String writable = value == null ? "" : value;
        // Checks Java character length up front so an over-cap value fails with a message naming
        // the cap, before any bytes of the string are written.
        if (writable.length() > max) {
            throw new EncoderException("Editor text over " + max + " characters");
        }
        buf.writeUtf(writable, max);
    }

    /** Reads a resource id, failing the decode if it cannot be parsed. */
    static Identifier readId(FriendlyByteBuf buf) {
        // Identifier.tryParse returns null for malformed text. That is turned into a
        // DecoderException so the whole packet is rejected rather than building a record with a
        // null id.
        Identifier id = Identifier.tryParse(buf.readUtf(MAX_ID));
        if (id == null) throw new DecoderException("Editor request carries an unparsable id");
        return id;
    }

    static void writeId(FriendlyByteBuf buf, Identifier id) {
        // Uses the namespace:path text form, which readId parses back; the id must be non-null
        // here.
        buf.writeUtf(id.toString(), MAX_ID);
    }

    static Optional<Identifier> readOptionalId(FriendlyByteBuf buf) {
        // A leading boolean says whether an id follows, mirroring writeOptionalId; false consumes
        // nothing further.
        return buf.readBoolean() ? Optional.of(readId(buf)) : Optional.empty();
    }

    static void writeOptionalId(FriendlyByteBuf buf, Optional<Identifier> id) {
        // The flag is written even when empty, so the reader always has exactly one boolean to
        // consume.
        buf.writeBoolean(id.isPresent());
        id.ifPresent(value -> writeId(buf, value));
    }

    static int readCount(FriendlyByteBuf buf, int max) {
        // A varint can decode negative or huge, so the range is checked before any caller sizes an
        // ArrayList with it. For example, 17 against a max of 16 fails, and 0 yields an empty
        // list.
        int count = buf.readVarInt();
        if (count < 0 || count > max) {
            throw new DecoderException("Editor list size " + count + " outside 0.." + max);
        }
        return count;
    }

    /** Create a chapter, optionally with its icon. */
    public record CreateChapter(int requestId, String title, Optional<Identifier> icon)
            implements CustomPacketPayload {
        public static final Type<CreateChapter> TYPE = payloadType("create_chapter");
        /**
         * The decoder reads inside the constructor's argument list, which is correct only because
         * Java evaluates arguments left to right, matching the encoder's write order.
         */
        public static final StreamCodec<FriendlyByteBuf, CreateChapter> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Field order on the wire is requestId, title, then the optional icon; the
                    // reader below must follow it.
                    buf.writeVarInt(p.requestId);
                    writeText(buf, p.title, MAX_TITLE);
                    writeOptionalId(buf, p.icon);
                },
                buf -> new CreateChapter(
                        buf.readVarInt(), readText(buf, MAX_TITLE), readOptionalId(buf)));

        @Override
        public Type<CreateChapter> type() {
            return TYPE;
        }
    }

    /** Edit a chapter and place it at {@code order}. */
    public record UpdateChapter(int requestId, Identifier chapter, String title, Optional<Identifier> icon, int order)
            implements CustomPacketPayload {
        public static final Type<UpdateChapter> TYPE = payloadType("update_chapter");
        public static final StreamCodec<FriendlyByteBuf, UpdateChapter> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.chapter);
                    writeText(buf, p.title, MAX_TITLE);
                    writeOptionalId(buf, p.icon);
                    // The target position is written last and is not range-checked by the codec.
                    buf.writeVarInt(p.order);
                },
                buf -> new UpdateChapter(
                        buf.readVarInt(),
                        readId(buf),
                        readText(buf, MAX_TITLE),
                        readOptionalId(buf),
                        buf.readVarInt()));

        @Override
        public Type<UpdateChapter> type() {
            return TYPE;
        }
    }

    /** Delete a chapter. */
    public record DeleteChapter(int requestId, Identifier chapter) implements CustomPacketPayload {
        public static final Type<DeleteChapter> TYPE = payloadType("delete_chapter");
        /**
         * The smallest request shape: just the request id and the chapter id.
         */
        public static final StreamCodec<FriendlyByteBuf, DeleteChapter> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.chapter);
                },
                buf -> new DeleteChapter(buf.readVarInt(), readId(buf)));

        @Override
        public Type<DeleteChapter> type() {
            return TYPE;
        }
    }

    /** Create a quest at a grid node in a chapter. */
    public record CreateQuest(int requestId, Identifier chapter, String title, String objectivesJson, int x, int y)
            implements CustomPacketPayload {
        public static final Type<CreateQuest> TYPE = payloadType("create_quest");
        /**
         * Quest creation sends objectives as raw JSON text, bounded only by MAX_JSON; its
         * structure is not checked here.
         */
        public static final StreamCodec<FriendlyByteBuf, CreateQuest> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.chapter);
                    writeText(buf, p.title, MAX_TITLE);
                    writeText(buf, p.objectivesJson, MAX_JSON);
                    // Grid coordinates are plain varints with no bounds in the codec, and negative
                    // values are accepted.
                    buf.writeVarInt(p.x);
                    buf.writeVarInt(p.y);
                },
                buf -> new CreateQuest(
                        buf.readVarInt(),
                        readId(buf),
                        readText(buf, MAX_TITLE),
                        readText(buf, MAX_JSON),
                        buf.readVarInt(),
                        buf.readVarInt()));

        @Override
        public Type<CreateQuest> type() {
            return TYPE;
        }
    }

    /** Edit a quest's title, description and icon. */
    public record UpdateQuest(
            int requestId, Identifier quest, String title, String description, Optional<Identifier> icon)
            implements CustomPacketPayload {
        public static final Type<UpdateQuest> TYPE = payloadType("update_quest");
        /**
         * Same order as UpdateChapter minus the position, with the description inserted between
         * title and icon.
         */
        public static final StreamCodec<FriendlyByteBuf, UpdateQuest> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.quest);
                    writeText(buf, p.title, MAX_TITLE);
                    writeText(buf, p.description, MAX_DESCRIPTION);
                    writeOptionalId(buf, p.icon);
                },
                buf -> new UpdateQuest(
                        buf.readVarInt(),
                        readId(buf),
                        readText(buf, MAX_TITLE),
                        readText(buf, MAX_DESCRIPTION),
                        readOptionalId(buf)));

        @Override
        public Type<UpdateQuest> type() {
            return TYPE;
        }
    }

    /** Delete a quest. */
    public record DeleteQuest(int requestId, Identifier quest) implements CustomPacketPayload {
        public static final Type<DeleteQuest> TYPE = payloadType("delete_quest");
        public static final StreamCodec<FriendlyByteBuf, DeleteQuest> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.quest);
                },
                buf -> new DeleteQuest(buf.readVarInt(), readId(buf)));

        @Override
        public Type<DeleteQuest> type() {
            return TYPE;
        }
    }

    /** Move a quest's grid node. */
    public record MoveNode(int requestId, Identifier quest, int x, int y) implements CustomPacketPayload {
        public static final Type<MoveNode> TYPE = payloadType("move_node");
        /**
         * Carries only the new coordinates; everything else about the quest is untouched by this
         * request.
         */
        public static final StreamCodec<FriendlyByteBuf, MoveNode> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.quest);
                    buf.writeVarInt(p.x);
                    buf.writeVarInt(p.y);
                },
                buf -> new MoveNode(buf.readVarInt(), readId(buf), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<MoveNode> type() {
            return TYPE;
        }
    }

    /** Replace a quest's complete prerequisite list. */
    public record SetPrerequisites(int requestId, Identifier quest, List<Identifier> prerequisites)
            implements CustomPacketPayload {
        public static final Type<SetPrerequisites> TYPE = payloadType("set_prerequisites");
        public static final StreamCodec<FriendlyByteBuf, SetPrerequisites> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The size is checked before the request id is written, so an oversized list
                    // fails without writing any of this payload's fields.
                    if (p.prerequisites.size() > MAX_PREREQUISITES) {
                        throw new EncoderException("Too many prerequisites");
                    }
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.quest);
                    // The count precedes the ids so the decoder knows how many readId calls to
                    // make.
                    buf.writeVarInt(p.prerequisites.size());
                    p.prerequisites.forEach(id -> writeId(buf, id));
                },
                buf -> {
                    int requestId = buf.readVarInt();
                    Identifier quest = readId(buf);
                    // The requestId and quest are read before the count, matching the encoder's
                    // order.
                    int count = readCount(buf, MAX_PREREQUISITES);
                    List<Identifier> prerequisites = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) prerequisites.add(readId(buf));
                    // List.copyOf yields an unmodifiable list, so the decoded record's list cannot
                    // be altered afterwards.
                    return new SetPrerequisites(requestId, quest, List.copyOf(prerequisites));
                });

        @Override
        public Type<SetPrerequisites> type() {
            return TYPE;
        }
    }

    /** Replace a quest's objectives with a new JSON document. */
    public record SetObjectives(int requestId, Identifier quest, String objectivesJson)
            implements CustomPacketPayload {
        public static final Type<SetObjectives> TYPE = payloadType("set_objectives");
        public static final StreamCodec<FriendlyByteBuf, SetObjectives> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.quest);
                    // The whole objectives list is replaced by this JSON text in a single request.
                    writeText(buf, p.objectivesJson, MAX_JSON);
                },
                buf -> new SetObjectives(buf.readVarInt(), readId(buf), readText(buf, MAX_JSON)));

        @Override
        public Type<SetObjectives> type() {
            return TYPE;
        }
    }

    /** Replace a quest's rewards, with the number of escrowed copies. */
    public record SetRewards(int requestId, Identifier quest, String rewardsJson, int escrowCopies)
            implements CustomPacketPayload {
        public static final Type<SetRewards> TYPE = payloadType("set_rewards");
        public static final StreamCodec<FriendlyByteBuf, SetRewards> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.quest);
                    writeText(buf, p.rewardsJson, MAX_JSON);
                    // The escrow copy count is a varint with no range check in the codec.
                    buf.writeVarInt(p.escrowCopies);
                },
                buf -> new SetRewards(
                        buf.readVarInt(), readId(buf), readText(buf, MAX_JSON), buf.readVarInt()));

        @Override
        public Type<SetRewards> type() {
            return TYPE;
        }
    }

    /** Replace a quest's repeatability and cooldown. */
    public record SetRepeatable(int requestId, Identifier quest, boolean repeatable, int cooldownSeconds)
            implements CustomPacketPayload {
        public static final Type<SetRepeatable> TYPE = payloadType("set_repeatable");
        public static final StreamCodec<FriendlyByteBuf, SetRepeatable> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    writeId(buf, p.quest);
                    buf.writeBoolean(p.repeatable);
                    // The cooldown is sent even when repeatable is false.
                    buf.writeVarInt(p.cooldownSeconds);
                },
                buf -> new SetRepeatable(buf.readVarInt(), readId(buf), buf.readBoolean(), buf.readVarInt()));

        @Override
        public Type<SetRepeatable> type() {
            return TYPE;
        }
    }

    /**
     * The server's answer to one editor request. {@code key} is a translation key and
     * {@code args} its substitutions; {@code id} carries the affected id, if any.
     */
    public record Result(int requestId, boolean ok, Optional<Identifier> id, String key, List<String> args)
            implements CustomPacketPayload {
        /**
         * This is the only payload sent server to client; it echoes the request's id so the client
         * can match replies to requests.
         */
        public static final Type<Result> TYPE = payloadType("result");
        public static final StreamCodec<FriendlyByteBuf, Result> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.requestId);
                    buf.writeBoolean(p.ok);
                    writeOptionalId(buf, p.id);
                    writeText(buf, p.key, MAX_KEY);
                    // Excess arguments are dropped, not rejected. For example, 10 arguments send
                    // only the first 8.
                    int count = Math.min(MAX_ARGS, p.args.size());
                    buf.writeVarInt(count);
                    for (int i = 0; i < count; i++) {
                        String arg = p.args.get(i);
                        // An argument of 300 characters is cut to its first 256, so writeText's
                        // cap check never fires here.
                        writeText(buf, arg.length() > MAX_ARG ? arg.substring(0, MAX_ARG) : arg, MAX_ARG);
                    }
                },
                buf -> {
                    int requestId = buf.readVarInt();
                    boolean ok = buf.readBoolean();
                    Optional<Identifier> id = readOptionalId(buf);
                    String key = readText(buf, MAX_KEY);
                    // An empty key is allowed and means the server gave no key. Any other key must
                    // match KEY or the reply is rejected.
                    if (!key.isEmpty() && !KEY.matcher(key).matches()) {
                        throw new DecoderException("Editor result carries a malformed key");
                    }
                    // Uses the same count bound the encoder truncated to, so a reply from this
                    // encoder always passes.
                    int count = readCount(buf, MAX_ARGS);
                    List<String> args = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) args.add(readText(buf, MAX_ARG));
                    return new Result(requestId, ok, id, key, List.copyOf(args));
                });

        /** Maps the server-side {@link EditResult} onto the wire reply. */
        public static Result of(int requestId, EditResult result) {
            // A null key becomes "" so the record's key is never null, which the isEmpty call in
            // toEditResult relies on.
            return new Result(requestId, result.ok(), result.id(),
                    result.key() == null ? "" : result.key(), result.args());
        }

        /** Rebuilds the client-side result. */
        public EditResult toEditResult() {
            // On success, any key and arguments received are discarded; the client sees a null key
            // and an empty argument list.
            if (ok) return new EditResult(true, id, null, List.of());
            // On failure, an empty key is replaced by a fixed fallback key, so the client always
            // has a key to translate.
            return new EditResult(false, id,
                    key.isEmpty() ? "message.neroquests.editor.bad_request" : key, args);
        }

        @Override
        public Type<Result> type() {
            return TYPE;
        }
    }
}
