// Stand-in for Minecraft's net.minecraft.client.gui.components.DebugScreenOverlay: the F3 debug screen.
package net.minecraft.client.gui.components;

/** Whether the debug screen is shown: the host never opens it. */
public class DebugScreenOverlay {
    public boolean showDebugScreen() {
        return false;
    }
}
