// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: holds the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** NeoForge's global state. */
public final class NeoForge {
    /** The game bus: ticks, players, entities, commands, client events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
