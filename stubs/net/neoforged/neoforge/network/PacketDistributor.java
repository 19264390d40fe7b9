// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads from the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends server-to-client payloads, in order (see {@link PayloadRegistrar} for the in-process transport). */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadRegistrar.deliverToClient(player, payload);
        for (CustomPacketPayload more : payloads) {
            PayloadRegistrar.deliverToClient(player, more);
        }
    }
}
