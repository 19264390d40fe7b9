// Stand-in for Forge's net.minecraftforge.network.payload.PayloadFlow: adds payloads in one direction.
package net.minecraftforge.network.payload;

import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;

/** Adds payload types in one direction; switch with {@link #clientbound()}/{@link #serverbound()}, finish with {@link #build()}. */
public final class PayloadFlow {
    private final Channel<CustomPacketPayload> channel;
    private final boolean clientbound;

    PayloadFlow(Channel<CustomPacketPayload> channel, boolean clientbound) {
        this.channel = channel;
        this.clientbound = clientbound;
    }

    /** Adds a payload type, its codec and the receiving side's handler; a type may be added once per direction. */
    public <T extends CustomPacketPayload> PayloadFlow addMain(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
        this.channel.register(this.clientbound, type, codec, handler);
        return this;
    }

    public PayloadFlow clientbound() {
        return new PayloadFlow(this.channel, true);
    }

    public PayloadFlow serverbound() {
        return new PayloadFlow(this.channel, false);
    }

    public Channel<CustomPacketPayload> build() {
        return this.channel;
    }
}
