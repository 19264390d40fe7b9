// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: the physical side (client or dedicated server).
package net.neoforged.api.distmarker;

/** The physical side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
