// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: registers payload types, codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registers play-phase payloads. Registrations are global and also carry the in-process transport:
 * the one server and the one local client ({@link StandInLoader#setLocalClient}) share this JVM. A sent
 * payload is encoded with its codec into a fresh buffer, decoded again and handed to the receiving
 * side's handler, so codecs really run. A codec failure, or bytes left unread, is logged to stderr and
 * the payload dropped (the game would disconnect); a type with no handler on the receiving side is an
 * {@link IllegalStateException}.
 */
public class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, Route<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Route<?>> TO_CLIENT = new ConcurrentHashMap<>();

    /** Both ends of the in-process link run the same version, so it is not compared. */
    public PayloadRegistrar(String version) {
    }

    /** Registers a payload the client sends and the server handles; a type may be registered once per direction. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        register(TO_SERVER, type, new Route<>(codec, handler));
        return this;
    }

    /** Registers a payload the server sends and the client handles. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        register(TO_CLIENT, type, new Route<>(codec, handler));
        return this;
    }

    /**
     * Stand-in only (used by {@code PacketDistributor}): sends {@code payload} to {@code player}'s client.
     * Only the local client has a client; for any other player the payload is dropped after the type check.
     */
    public static void deliverToClient(ServerPlayer player, CustomPacketPayload payload) {
        Route<?> route = route(TO_CLIENT, payload, "client");
        ServerPlayer client = StandInLoader.localClient();
        if (client != null && client == player) {
            route.deliver(payload, client);
        }
    }

    /** Stand-in only (used by {@code ClientPacketDistributor}): sends {@code payload} from the local client to the server. */
    public static void deliverToServer(CustomPacketPayload payload) {
        Route<?> route = route(TO_SERVER, payload, "server");
        ServerPlayer client = StandInLoader.localClient();
        if (client == null) {
            throw new IllegalStateException("No local client is connected to send " + payload.type().id());
        }
        route.deliver(payload, client);
    }

    /** Stand-in only: forgets every registration (used by the host's reset). */
    public static void clearRegistrations() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    private static void register(Map<CustomPacketPayload.Type<?>, Route<?>> routes, CustomPacketPayload.Type<?> type,
            Route<?> route) {
        if (routes.putIfAbsent(type, route) != null) {
            throw new IllegalStateException("Payload type registered twice in one direction: " + type.id());
        }
    }

    private static Route<?> route(Map<CustomPacketPayload.Type<?>, Route<?>> routes, CustomPacketPayload payload,
            String side) {
        Route<?> route = routes.get(payload.type());
        if (route == null) {
            throw new IllegalStateException("No " + side + " handler registered for payload type " + payload.type().id());
        }
        return route;
    }

    private record Route<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, Player player) {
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
                System.err.println("[NeoForge] Dropped payload " + payload.type().id() + ": " + e);
                return;
            }
            // Unlike the game, the handler runs inside the sender's call. Sending returns only
            // after the handler has run, and any exception it throws reaches the sender.
            this.handler.handle(received, new IPayloadContext() {
                @Override
                public Player player() {
                    return player;
                }

                @Override
                public void enqueueWork(Runnable task) {
                    task.run();
                }
            });
        }
    }
}
