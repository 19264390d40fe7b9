/*
 * Collects each payload registration as a function that adds that payload to a Forge payload flow.
 * build folds them in order onto one channel named neroquests:main at protocol version 1 and
 * stores it. The send methods use that stored channel, so build has to run after every
 * registration and before the first send. Serverbound handlers get the sending player from the
 * context. Clientbound handlers are queued with enqueueWork before they run.
 */
package za.co.weldedor.neroquests.forge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.payload.PayloadFlow;

import za.co.weldedor.neroquests.platform.Services;

/**
 * The payload channel on Forge: registrations are collected while the common part starts, then
 * built into one payload channel. Server handlers run where the payload arrives (they hop to the
 * server thread themselves); client handlers run on the client thread.
 */
final class ForgeNetworkHelper implements Services.NetworkHelper {
    /**
     * Each entry takes the flow and returns it with one more payload added.
     */
    private final List<UnaryOperator<PayloadFlow>> registrations = new ArrayList<>();
    private Channel<CustomPacketPayload> channel;

    @Override
    public <T extends CustomPacketPayload> void registerToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        // The player passed on is the packet's sender, taken from Forge's context.
        registrations.add(flow -> flow.serverbound().addMain(type, codec,
                (payload, context) -> handler.accept(payload, context.getSender())));
    }

    @Override
    public <T extends CustomPacketPayload> void registerToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
        // enqueueWork defers the handler instead of running it where the packet is decoded.
        registrations.add(flow -> flow.clientbound().addMain(type, codec,
                (payload, context) -> context.enqueueWork(() -> handler.accept(payload))));
    }

    /** Builds the channel from what was registered. */
    void build() {
        PayloadFlow flow = ChannelBuilder.named(Identifier.fromNamespaceAndPath("neroquests", "main"))
                .networkProtocolVersion(1).payloadChannel().play().serverbound();
        for (UnaryOperator<PayloadFlow> registration : registrations) {
            // Registrations are applied in the order they were added.
            flow = registration.apply(flow);
        }
        channel = flow.build();
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // PLAYER sends to that one player only.
        channel.send(payload, PacketDistributor.PLAYER.with(player));
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        channel.send(payload, PacketDistributor.SERVER.noArg());
    }
}
