// Stand-in for Forge's net.minecraftforge.event.TickEvent: the server and client tick events.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Tick events; listen for the nested {@code Post} events. */
public final class TickEvent {
    private TickEvent() {
    }

    /** Server ticks. */
    public static final class ServerTickEvent {
        private ServerTickEvent() {
        }

        /** Posted after the server has ticked. */
        public record Post(MinecraftServer server) {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }

    /** Client ticks. */
    public static final class ClientTickEvent {
        private ClientTickEvent() {
        }

        /** Posted after the client has ticked. */
        public record Post() {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
