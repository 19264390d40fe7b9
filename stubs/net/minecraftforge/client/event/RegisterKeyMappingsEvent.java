// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent: posted so mods add key bindings.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Collects the mods' key mappings. */
public class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create(RegisterKeyMappingsEvent.class);

    private final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping mapping) {
        this.mappings.add(mapping);
    }

    /** Stand-in only: the registered mappings, in order, for the host. */
    public List<KeyMapping> getMappings() {
        return Collections.unmodifiableList(this.mappings);
    }
}
