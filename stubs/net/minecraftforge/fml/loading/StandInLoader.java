// Stand-in for Forge's FML loader (no such class in Forge): the host's controls over the loader stand-in.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.ModContainer;

/** Stand-in only: what the real loader learns from the launcher and the mods folder, set by the host. */
public final class StandInLoader {
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static Path gameDir;
    private static ServerPlayer localClient;

    private StandInLoader() {
    }

    /** Declares a loaded mod for {@code ModList}. */
    public static synchronized void addMod(String modId, String displayName) {
        MODS.put(modId, new ModContainer(modId, displayName));
    }

    /** The declared mods by id, in declaration order. */
    public static synchronized Map<String, ModContainer> mods() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(MODS));
    }

    /** Sets the game directory; {@code FMLPaths.CONFIGDIR} is its {@code config} folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** The game directory; an {@link IllegalStateException} until the host sets it. */
    public static Path gameDir() {
        if (gameDir == null) {
            throw new IllegalStateException("StandInLoader.setGameDir was not called");
        }
        return gameDir;
    }

    /** Sets {@code FMLEnvironment.dist}. */
    public static void setDist(Dist dist) {
        FMLEnvironment.dist = dist;
    }

    /**
     * Sets the server player of the one local client, or null when no client is connected. Payloads sent
     * to this player reach the client; the client's payloads arrive as from this player. Set it again
     * after the player rejoins (a new ServerPlayer).
     */
    public static void setLocalClient(ServerPlayer player) {
        localClient = player;
    }

    /** The local client's server player, or null. */
    public static ServerPlayer localClient() {
        return localClient;
    }

    /** Forgets everything: mods, game dir, dist (back to client), local client and every event bus's listeners. */
    public static synchronized void reset() {
        MODS.clear();
        gameDir = null;
        localClient = null;
        FMLEnvironment.dist = Dist.CLIENT;
        EventBus.clearAllListeners();
    }
}
