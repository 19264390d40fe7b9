// Stand-in for NeoForge's net.neoforged.neoforge.client.network.ClientPacketDistributor: sends payloads from the client.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends client-to-server payloads, in order (see {@link PayloadRegistrar} for the in-process transport). */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadRegistrar.deliverToServer(payload);
        for (CustomPacketPayload more : payloads) {
            PayloadRegistrar.deliverToServer(more);
        }
    }
}
