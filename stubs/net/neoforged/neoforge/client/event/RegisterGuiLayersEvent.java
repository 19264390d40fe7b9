// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: mod-bus event for adding HUD layers.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Collects HUD layers, drawn bottom to top in registration order. */
public class RegisterGuiLayersEvent extends Event {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    public RegisterGuiLayersEvent() {
    }

    /** Adds {@code layer} on top of every layer so far; an id may be used once. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (this.layers.putIfAbsent(id, layer) != null) {
            throw new IllegalArgumentException("GUI layer already registered: " + id);
        }
    }

    /** Stand-in only: the registered layers, bottom to top, for the host. */
    public Map<Identifier, GuiLayer> getLayers() {
        return Collections.unmodifiableMap(this.layers);
    }
}
