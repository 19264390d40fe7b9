// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist: the physical side (client or dedicated server).
package net.minecraftforge.api.distmarker;

/** The physical side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
