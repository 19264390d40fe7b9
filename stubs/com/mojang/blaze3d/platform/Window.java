// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: the game window.
package com.mojang.blaze3d.platform;

/** The window, measured in gui pixels. */
public class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    /** Stand-in only: a window of the given gui size. */
    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return this.guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return this.guiScaledHeight;
    }
}
