// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload: a mod packet and its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A custom (mod) packet; its {@link Type} names the channel. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of a payload type. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
