// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's server connection.
package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The connection to the server, which tells the client the server's dimensions. */
public class ClientPacketListener {
    private final Supplier<Set<ResourceKey<Level>>> levels;

    /** Stand-in only: {@code levels} reads the server's dimensions each time it is asked. */
    public ClientPacketListener(Supplier<Set<ResourceKey<Level>>> levels) {
        this.levels = levels;
    }

    /** The server's dimensions. */
    public Set<ResourceKey<Level>> levels() {
        return Set.copyOf(this.levels.get());
    }
}
