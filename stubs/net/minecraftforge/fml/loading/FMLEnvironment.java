// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: facts about the running game.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The running game's environment. */
public final class FMLEnvironment {
    /** The physical side; set by the host through {@link StandInLoader#setDist} (default client). */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
