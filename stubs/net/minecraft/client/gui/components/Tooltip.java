// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: a widget's hover text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Text shown next to the pointer while it rests on a widget. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component getMessage() {
        return this.message;
    }
}
