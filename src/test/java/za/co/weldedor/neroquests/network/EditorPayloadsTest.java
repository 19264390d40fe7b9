/*
 * Encodes each editor payload into a Netty-backed FriendlyByteBuf and decodes it back, checking
 * that the value is equal and no bytes are left unread. It then checks the limits on both sides.
 * The encoder throws EncoderException on an over-long title or prerequisite list. The decoder
 * throws DecoderException on hand-written bytes with an over-long value, an unparseable identifier
 * or an unaccepted result key. Result arguments are the exception: they come back truncated to
 * MAX_ARGS entries of MAX_ARG characters rather than refused.
 */
package za.co.weldedor.neroquests.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroquests.custom.EditResult;

class EditorPayloadsTest {
    /**
     * These are fixed ids in the custom namespace, and the quest's path sits under the chapter's
     * path. They serve as targets throughout the payloads below.
     */
    private static final Identifier CHAPTER = Identifier.fromNamespaceAndPath("custom", "abcdefgh");
    private static final Identifier QUEST = Identifier.fromNamespaceAndPath("custom", "abcdefgh/ijklmnop");

    /**
     * Encodes then decodes in one buffer. The readableBytes check proves the decoder reads exactly
     * what the encoder wrote, so a field left behind or read twice fails here.
     */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return back;
    }

    private static <T> void assertRoundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        assertEquals(value, roundTrip(codec, value));
    }

    @Test
    void everyEditorMessageCrossesTheWireUnchanged() {
        // The objective list is carried as JSON text, so the payloads pass it as a string and the
        // codec does not decode it.
        String json = "[{\"type\":\"neroquests:collect_item\",\"item\":\"minecraft:stone\",\"count\":4}]";
        assertRoundTrip(EditorPayloads.CreateChapter.STREAM_CODEC,
                new EditorPayloads.CreateChapter(1, "Mining", Optional.of(Identifier.parse("minecraft:stone"))));
        // The negative values here and below (-3, -5, -512) check that signed fields keep their
        // sign across the wire.
        assertRoundTrip(EditorPayloads.UpdateChapter.STREAM_CODEC,
                new EditorPayloads.UpdateChapter(2, CHAPTER, "Renamed", Optional.empty(), -3));
        assertRoundTrip(EditorPayloads.DeleteChapter.STREAM_CODEC, new EditorPayloads.DeleteChapter(3, CHAPTER));
        assertRoundTrip(EditorPayloads.CreateQuest.STREAM_CODEC,
                new EditorPayloads.CreateQuest(4, CHAPTER, "Dig", json, -5, 7));
        // The non-ASCII description checks that multi-byte UTF-8 characters survive the string
        // encoding.
        assertRoundTrip(EditorPayloads.UpdateQuest.STREAM_CODEC,
                new EditorPayloads.UpdateQuest(5, QUEST, "Dig deeper", "Ünïcode ✓", Optional.of(CHAPTER)));
        assertRoundTrip(EditorPayloads.DeleteQuest.STREAM_CODEC, new EditorPayloads.DeleteQuest(6, QUEST));
        assertRoundTrip(EditorPayloads.MoveNode.STREAM_CODEC, new EditorPayloads.MoveNode(7, QUEST, 512, -512));
        // The list mixes a chapter id with a quest id and still round-trips, so the codec does not
        // check what each id names.
        assertRoundTrip(EditorPayloads.SetPrerequisites.STREAM_CODEC,
                new EditorPayloads.SetPrerequisites(8, QUEST, List.of(CHAPTER, QUEST)));
        assertRoundTrip(EditorPayloads.SetObjectives.STREAM_CODEC, new EditorPayloads.SetObjectives(9, QUEST, json));
        assertRoundTrip(EditorPayloads.SetRewards.STREAM_CODEC, new EditorPayloads.SetRewards(10, QUEST, "[]", 3));
        assertRoundTrip(EditorPayloads.SetRepeatable.STREAM_CODEC,
                new EditorPayloads.SetRepeatable(11, QUEST, true, 3600));

        // An error result carries a key and argument strings, and toEditResult after the round
        // trip must rebuild an EditResult equal to the one sent.
        EditResult refused = EditResult.error(EditResult.CAP_QUESTS, "500");
        EditorPayloads.Result reply = EditorPayloads.Result.of(12, refused);
        assertRoundTrip(EditorPayloads.Result.STREAM_CODEC, reply);
        assertEquals(refused, roundTrip(EditorPayloads.Result.STREAM_CODEC, reply).toEditResult());
        // A successful result carrying the saved quest id must also come back equal after
        // conversion.
        EditResult saved = EditResult.ok(QUEST);
        assertEquals(saved, roundTrip(EditorPayloads.Result.STREAM_CODEC, EditorPayloads.Result.of(13, saved))
                .toEditResult());
    }

    @Test
    void oversizedPayloadsAreRefused() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // One character over MAX_TITLE is the shortest title the encoder must refuse.
        String title = "x".repeat(EditorPayloads.MAX_TITLE + 1);
        assertThrows(EncoderException.class, () -> EditorPayloads.CreateChapter.STREAM_CODEC.encode(buf,
                new EditorPayloads.CreateChapter(1, title, Optional.empty())));
        // All the entries are the same id, so the cap applies to the count with duplicates
        // included.
        List<Identifier> many = Collections.nCopies(EditorPayloads.MAX_PREREQUISITES + 1, CHAPTER);
        assertThrows(EncoderException.class, () -> EditorPayloads.SetPrerequisites.STREAM_CODEC.encode(buf,
                new EditorPayloads.SetPrerequisites(1, QUEST, many)));

        // A hostile sender that skips the encoder's checks is stopped by the decoder.
        FriendlyByteBuf forged = new FriendlyByteBuf(Unpooled.buffer());
        // Writes the SetPrerequisites layout by hand: request id, quest id, then a list length one
        // past the cap. No entries follow, so the decoder must refuse on the length alone.
        forged.writeVarInt(1);
        forged.writeUtf(QUEST.toString());
        forged.writeVarInt(EditorPayloads.MAX_PREREQUISITES + 1);
        assertThrows(DecoderException.class, () -> EditorPayloads.SetPrerequisites.STREAM_CODEC.decode(forged));

        // Written in the CreateChapter layout: request id, the too-long title, then false for the
        // absent optional identifier.
        FriendlyByteBuf longTitle = new FriendlyByteBuf(Unpooled.buffer());
        longTitle.writeVarInt(1);
        longTitle.writeUtf(title);
        longTitle.writeBoolean(false);
        assertThrows(DecoderException.class, () -> EditorPayloads.CreateChapter.STREAM_CODEC.decode(longTitle));

        FriendlyByteBuf badId = new FriendlyByteBuf(Unpooled.buffer());
        badId.writeVarInt(1);
        // A string with spaces and capitals does not parse as an identifier, so decoding the quest
        // id fails.
        badId.writeUtf("Not An Id");
        assertThrows(DecoderException.class, () -> EditorPayloads.DeleteQuest.STREAM_CODEC.decode(badId));

        FriendlyByteBuf badKey = new FriendlyByteBuf(Unpooled.buffer());
        // The encoder writes the unknown key as given, and only the decoder refuses it.
        EditorPayloads.Result.STREAM_CODEC.encode(badKey,
                new EditorPayloads.Result(1, false, Optional.empty(), "Not A Key", List.of()));
        assertThrows(DecoderException.class, () -> EditorPayloads.Result.STREAM_CODEC.decode(badKey));
    }

    @Test
    void resultArgumentsAreCappedNotRefused() {
        // The test sends MAX_ARGS + 2 arguments, each 10 characters over MAX_ARG. They come back
        // as exactly MAX_ARGS arguments of MAX_ARG characters, with no exception.
        List<String> args = Collections.nCopies(EditorPayloads.MAX_ARGS + 2, "y".repeat(EditorPayloads.MAX_ARG + 10));
        EditorPayloads.Result back = roundTrip(EditorPayloads.Result.STREAM_CODEC,
                new EditorPayloads.Result(1, false, Optional.empty(), EditResult.INVALID, args));
        assertEquals(EditorPayloads.MAX_ARGS, back.args().size());
        assertEquals(EditorPayloads.MAX_ARG, back.args().get(0).length());
    }
}
