// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: facts about the running game.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The running game's environment. */
public final class FMLEnvironment {
    /** The physical side; set by the host through {@link StandInLoader#setDist} (default client). */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
