// Stand-in for Minecraft's net.minecraft.SharedConstants: the current world data version.
package net.minecraft;

/** Game-wide constants. */
public final class SharedConstants {
    /** The data version stamped on saved NBT. */
    public static final int WORLD_VERSION = 4440;

    private SharedConstants() {
    }
}
