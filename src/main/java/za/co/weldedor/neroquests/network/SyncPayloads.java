/*
 * Defines the three server-to-client payloads of the quest sync and their wire formats, each with
 * a type id under neroquests:sync/. EditorState and Progress each travel as one JSON string.
 * DefinitionsPage carries a varint header, then a list of JSON entry strings encoded earlier.
 * Every string is capped at MAX_TEXT on both write and read, and the page decoder also bounds its
 * entry count before allocating.
 */
package za.co.weldedor.neroquests.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.netty.handler.codec.DecoderException;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.data.QuestProgress;

/**
 * The server-to-client sync of quest content and progress: the editor stanza, the definitions in
 * pages (JSON entries, one quest or chapter each, with its editor sidecar), and the player's
 * progress.
 */
public final class SyncPayloads {
    /** The longest JSON text one entry or document may have. */
    public static final int MAX_TEXT = 262_144;

    /**
     * No instances; only the nested payload records are used.
     */
    private SyncPayloads() {
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        // For example, "definitions" becomes the id neroquests:sync/definitions.
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("neroquests", "sync/" + path));
    }

    /** The editor stanza of {@code EditorSync.info}, as JSON. */
    public record EditorState(String json) implements CustomPacketPayload {
        public static final Type<EditorState> TYPE = payloadType("editor_state");
        /**
         * A JSON text longer than MAX_TEXT makes writeUtf throw rather than truncate.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EditorState> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeUtf(p.json, MAX_TEXT), buf -> new EditorState(buf.readUtf(MAX_TEXT)));

        @Override
        public Type<EditorState> type() {
            return TYPE;
        }
    }

    /**
     * One page of a definitions stream; the pages of one {@code syncId} together are the whole
     * set the player may see.
     */
    public record DefinitionsPage(int syncId, int index, int total, List<String> entries)
            implements CustomPacketPayload {
        public static final Type<DefinitionsPage> TYPE = payloadType("definitions");
        /**
         * Wire order is syncId, index, total, entry count, then each entry; the decoder reads them
         * back in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DefinitionsPage> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.syncId);
                    buf.writeVarInt(p.index);
                    buf.writeVarInt(p.total);
                    buf.writeVarInt(p.entries.size());
                    p.entries.forEach(entry -> buf.writeUtf(entry, MAX_TEXT));
                },
                buf -> {
                    int syncId = buf.readVarInt();
                    int index = buf.readVarInt();
                    int total = buf.readVarInt();
                    int count = buf.readVarInt();
                    // The count comes from the sender, so it is checked before it sizes the list;
                    // a negative count or one over 65,536 rejects the packet instead of
                    // allocating.
                    if (count < 0 || count > 65_536) {
                        throw new DecoderException("Bad definitions page size " + count);
                    }
                    List<String> entries = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) entries.add(buf.readUtf(MAX_TEXT));
                    // The decoded entry list is unmodifiable.
                    return new DefinitionsPage(syncId, index, total, List.copyOf(entries));
                });

        @Override
        public Type<DefinitionsPage> type() {
            return TYPE;
        }
    }

    /** The player's own progress rows and the server-scope rows. */
    public record Progress(Map<Identifier, QuestProgress> own, Map<Identifier, QuestProgress> shared)
            implements CustomPacketPayload {
        public static final Type<Progress> TYPE = payloadType("progress");
        /**
         * Both maps are keyed by quest id, under the JSON keys own and shared.
         */
        private static final Codec<Progress> JSON = RecordCodecBuilder.create(inst -> inst.group(
                Codec.unboundedMap(Identifier.CODEC, QuestProgress.CODEC).fieldOf("own").forGetter(Progress::own),
                Codec.unboundedMap(Identifier.CODEC, QuestProgress.CODEC).fieldOf("shared").forGetter(Progress::shared)
        ).apply(inst, Progress::new));
        /**
         * The whole progress goes as one JSON string, so it must fit in MAX_TEXT; JSON that parses
         * but does not match the codec is rejected with a DecoderException.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Progress> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeUtf(JSON.encodeStart(JsonOps.INSTANCE, p)
                        .getOrThrow().toString(), MAX_TEXT),
                buf -> JSON.parse(JsonOps.INSTANCE,
                        JsonParser.parseString(buf.readUtf(MAX_TEXT)))
                        .result().orElseThrow(() -> new DecoderException("Bad progress sync")));

        @Override
        public Type<Progress> type() {
            return TYPE;
        }
    }
}
