// Stand-in for Forge's net.minecraftforge.network.Channel: a network channel that sends payloads.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.loading.StandInLoader;

/**
 * A channel over the in-process link between the one server and the one local client
 * ({@link StandInLoader#setLocalClient}). A sent payload is encoded with its codec into a fresh buffer,
 * decoded again and handed to the receiving side's handler, so codecs really run. A codec failure, or
 * bytes left unread, is logged to stderr and the payload dropped (the game would disconnect); a type with
 * no handler on the receiving side is an {@link IllegalStateException}.
 */
public final class Channel<MSG extends CustomPacketPayload> {
    private final Identifier name;
    private final Map<CustomPacketPayload.Type<?>, Route<?>> clientbound = new ConcurrentHashMap<>();
    private final Map<CustomPacketPayload.Type<?>, Route<?>> serverbound = new ConcurrentHashMap<>();

    /** Stand-in only: made by {@code ChannelBuilder.payloadChannel()}. */
    public Channel(Identifier name) {
        this.name = name;
    }

    /** Stand-in only: adds a payload type in one direction (used by {@code PayloadFlow.addMain}). */
    public <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
        if ((toClient ? this.clientbound : this.serverbound).putIfAbsent(type, new Route<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload type added twice in one direction on " + this.name + ": " + type.id());
        }
    }

    /**
     * Sends {@code payload} to {@code target}. To a player: only the local client has a client, so for
     * any other player the payload is dropped after the type check. To the server: it arrives from the
     * local client's player.
     */
    public void send(MSG payload, PacketDistributor.PacketTarget target) {
        Route<?> route = (target.toServer ? this.serverbound : this.clientbound).get(payload.type());
        if (route == null) {
            throw new IllegalStateException("No " + (target.toServer ? "server" : "client") + " handler on channel "
                    + this.name + " for payload type " + payload.type().id());
        }
        ServerPlayer client = StandInLoader.localClient();
        if (target.toServer) {
            if (client == null) {
                throw new IllegalStateException("No local client is connected to send " + payload.type().id());
            }
            route.deliver(payload, client);
        } else if (client != null && client == target.player) {
            route.deliver(payload, null);
        }
    }

    private record Route<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, CustomPayloadEvent.Context> handler) {
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, ServerPlayer sender) {
            T received;
            try {
                ByteBuf raw = Unpooled.buffer();
                RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(raw);
                this.codec.encode(buffer, (T) payload);
                received = this.codec.decode(buffer);
                if (raw.isReadable()) {
                    throw new IllegalStateException(raw.readableBytes() + " bytes left unread after decoding");
                }
            } catch (RuntimeException e) {
                System.err.println("[Forge] Dropped payload " + payload.type().id() + ": " + e);
                return;
            }
            CustomPayloadEvent.Context context = new CustomPayloadEvent.Context(sender);
            this.handler.accept(received, context);
        }
    }
}
