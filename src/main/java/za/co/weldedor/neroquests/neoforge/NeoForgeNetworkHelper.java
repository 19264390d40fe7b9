package za.co.weldedor.neroquests.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import za.co.weldedor.neroquests.platform.Services;

/**
 * The payload channel on NeoForge. Registrations arrive before NeoForge asks for them, so they are
 * kept and handed to the registrar when the mod bus posts {@link RegisterPayloadHandlersEvent}.
 * Server handlers run where the payload arrives (they hop to the server thread themselves); client
 * handlers run on the client thread.
 */
final class NeoForgeNetworkHelper implements Services.NetworkHelper {
    private final List<Consumer<PayloadRegistrar>> registrations = new ArrayList<>();

    NeoForgeNetworkHelper(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent event) -> {
            PayloadRegistrar registrar = event.registrar("1");
            registrations.forEach(registration -> registration.accept(registrar));
        });
    }

    @Override
    public <T extends CustomPacketPayload> void registerToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        registrations.add(registrar -> registrar.playToServer(type, codec,
                (payload, context) -> handler.accept(payload, (ServerPlayer) context.player())));
    }

    @Override
    public <T extends CustomPacketPayload> void registerToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
        registrations.add(registrar -> registrar.playToClient(type, codec,
                (payload, context) -> context.enqueueWork(() -> handler.accept(payload))));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
