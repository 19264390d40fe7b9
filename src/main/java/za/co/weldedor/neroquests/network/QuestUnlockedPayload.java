/*
 * Carries the quest ids just unlocked for a player, plus the full unlocked count, to the client as
 * a custom packet. of() caps the list at MAX_IDS and keeps the uncapped size in total. The codec
 * writes the count, each id as a string and then total, and read checks the count against the same
 * cap.
 */
package za.co.weldedor.neroquests.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record QuestUnlockedPayload(List<Identifier> quests, int total) implements CustomPacketPayload {
    /**
     * Senders truncate to this bound and the decoder rejects any larger count.
     */
    public static final int MAX_IDS = 64;

    public static final CustomPacketPayload.Type<QuestUnlockedPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("neroquests", "quest_unlocked"));

    public static final StreamCodec<RegistryFriendlyByteBuf, QuestUnlockedPayload> STREAM_CODEC = StreamCodec.of(
            QuestUnlockedPayload::write,
            QuestUnlockedPayload::read);

    /**
     * For 70 ids this keeps the first 64 in list order and sets total to 70, so the receiver can
     * tell that more were unlocked than listed.
     */
    public static QuestUnlockedPayload of(List<Identifier> unlocked) {
        List<Identifier> ids = unlocked.size() > MAX_IDS
                ? unlocked.subList(0, MAX_IDS)
                : unlocked;
        return new QuestUnlockedPayload(List.copyOf(ids), unlocked.size());
    }

    private static void write(RegistryFriendlyByteBuf buf, QuestUnlockedPayload payload) {
        buf.writeVarInt(payload.quests.size());
        for (Identifier quest : payload.quests) {
            buf.writeUtf(quest.toString());
        }
        buf.writeVarInt(payload.total);
    }

    private static QuestUnlockedPayload read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_IDS) {
            throw new DecoderException("Bad quest unlock count " + count);
        }
        List<Identifier> quests = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each string is capped at 256 characters, and one that fails to parse is skipped, so
            // the list can be shorter than count.
            Identifier quest = Identifier.tryParse(buf.readUtf(256));
            if (quest != null) {
                quests.add(quest);
            }
        }
        int total = buf.readVarInt();
        // Total is raised to at least count, so a sender claiming 3 ids with total 1 still decodes
        // as total 3.
        return new QuestUnlockedPayload(List.copyOf(quests), Math.max(total, count));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
