// Stand-in for Minecraft's net.minecraft.util.Mth: the math helpers the mod calls (clamp).
package net.minecraft.util;

/** Math helpers. */
public final class Mth {
    private Mth() {
    }

    /** {@code value} limited to {@code min..max}. */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** {@code value} limited to {@code min..max}. */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }
}
