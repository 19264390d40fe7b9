// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler knows about its payload.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** The context of a received payload. */
public interface IPayloadContext {
    /**
     * On the server, the player who sent the payload; on the client, the client's player (here the local
     * client's server player, since both run in one JVM).
     */
    Player player();

    /** Runs {@code task} on the main thread; here handlers already run there, so it runs at once. */
    void enqueueWork(Runnable task);
}
