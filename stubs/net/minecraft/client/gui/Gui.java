// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the in-game HUD.
package net.minecraft.client.gui;

/** The HUD; {@link #hud} says whether it is hidden (F1), which the host never does. */
public class Gui {
    public final Hud hud = new Hud();

    /** The HUD's visibility. */
    public static final class Hud {
        public boolean isHidden() {
            return false;
        }
    }
}
