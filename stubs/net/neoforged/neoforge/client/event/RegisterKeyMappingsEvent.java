// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: mod-bus event for adding key bindings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Collects the mods' key mappings. */
public class RegisterKeyMappingsEvent extends Event {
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
