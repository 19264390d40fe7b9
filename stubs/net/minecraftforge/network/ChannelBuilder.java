// Stand-in for Forge's net.minecraftforge.network.ChannelBuilder: starts a network channel.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;
import net.minecraftforge.network.payload.PayloadProtocol;

/** Builds a channel named {@code name}; only the payload-channel shape is here. */
public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    /** Both ends of the in-process link run the same version, so it is not compared. */
    public ChannelBuilder networkProtocolVersion(int version) {
        return this;
    }

    /** Continues with a channel of {@code CustomPacketPayload}s registered by type. */
    public PayloadProtocol payloadChannel() {
        return new PayloadProtocol(new Channel<>(this.name));
    }
}
