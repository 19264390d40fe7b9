// Stand-in for NeoForge's net.neoforged.bus.api.BusBuilder: makes event buses.
package net.neoforged.bus.api;

import net.neoforged.bus.EventBus;

/** Builds an {@link IEventBus}; the host makes each mod's bus this way. */
public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new EventBus();
    }
}
