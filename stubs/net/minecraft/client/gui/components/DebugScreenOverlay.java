// Stand-in for Minecraft's net.minecraft.client.gui.components.DebugScreenOverlay: the F3 debug screen.
package net.minecraft.client.gui.components;

/** Whether the debug screen is shown; nothing is drawn for it. */
public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() {
        return this.shown;
    }
}
