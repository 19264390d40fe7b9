// Stand-in for Forge's net.minecraftforge.event.network.CustomPayloadEvent: a received custom payload and its context.
package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;

/** A received custom payload; handlers get its {@link Context}. */
public final class CustomPayloadEvent {
    private CustomPayloadEvent() {
    }

    /** What a payload handler knows about the payload it was given. */
    public static final class Context {
        private final ServerPlayer sender;

        /** Stand-in only: made by the channel for each delivered payload. */
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent the payload to the server; null on the client. */
        public ServerPlayer getSender() {
            return this.sender;
        }

        /** Runs {@code task} on the main thread; here handlers already run there, so it runs at once. */
        public void enqueueWork(Runnable task) {
            task.run();
        }
    }
}
