// Stand-in for Forge's net.minecraftforge.client.event.AddGuiOverlayLayersEvent: posted so mods add HUD layers.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Add HUD layers through {@link #getLayeredDraw()}. */
public class AddGuiOverlayLayersEvent {
    public static final EventBus<AddGuiOverlayLayersEvent> BUS = EventBus.create(AddGuiOverlayLayersEvent.class);

    private final LayeredDraw layeredDraw = new LayeredDraw();

    public AddGuiOverlayLayersEvent() {
    }

    public LayeredDraw getLayeredDraw() {
        return this.layeredDraw;
    }

    /** One HUD layer, drawn each frame. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    /** The HUD's layers, drawn bottom to top in the order added. */
    public static final class LayeredDraw {
        private final Map<Identifier, Layer> layers = new LinkedHashMap<>();

        /** Adds {@code layer} on top; an id may be used once. */
        public LayeredDraw add(Identifier id, Layer layer) {
            if (this.layers.putIfAbsent(id, layer) != null) {
                throw new IllegalArgumentException("GUI layer already added: " + id);
            }
            return this;
        }

        /** Stand-in only: the added layers, bottom to top, for the host. */
        public Map<Identifier, Layer> layers() {
            return Collections.unmodifiableMap(this.layers);
        }
    }
}
