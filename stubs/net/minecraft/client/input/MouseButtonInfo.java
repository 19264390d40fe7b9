// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: which mouse button, with modifiers.
package net.minecraft.client.input;

/** A mouse button: 1 left, 2 middle, 3 right. */
public record MouseButtonInfo(int button, int modifiers) {
    /** Stand-in only: the button numbers. */
    public static final int LEFT = 1, MIDDLE = 2, RIGHT = 3;
}
