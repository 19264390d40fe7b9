// Stand-in for Forge's net.minecraftforge.network.payload.PayloadProtocol: the payload channel's protocol builder.
package net.minecraftforge.network.payload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.network.Channel;

/** Picks the phase ({@link #play()}) and then a direction to add payloads to. */
public final class PayloadProtocol {
    private final Channel<CustomPacketPayload> channel;

    /** Stand-in only: made by {@code ChannelBuilder.payloadChannel()}. */
    public PayloadProtocol(Channel<CustomPacketPayload> channel) {
        this.channel = channel;
    }

    /** The play phase (the only one here). */
    public PayloadProtocol play() {
        return this;
    }

    /** Payloads the server sends to the client. */
    public PayloadFlow clientbound() {
        return new PayloadFlow(this.channel, true);
    }

    /** Payloads the client sends to the server. */
    public PayloadFlow serverbound() {
        return new PayloadFlow(this.channel, false);
    }
}
