// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: a mouse button at a gui position.
package net.minecraft.client.input;

/** A press, release or drag of a mouse button at ({@code x}, {@code y}) in gui pixels. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    /** 1 left, 2 middle, 3 right. */
    public int button() {
        return this.buttonInfo.button();
    }

    public int modifiers() {
        return this.buttonInfo.modifiers();
    }
}
