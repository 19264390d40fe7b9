// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: the play-phase buffer (registry access is not carried).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** A {@link FriendlyByteBuf} for play payloads. Unlike the game's, it carries no registry access. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
