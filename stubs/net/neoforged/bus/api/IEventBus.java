// Stand-in for NeoForge's net.neoforged.bus.api.IEventBus: an event bus (the game bus or a mod's bus).
package net.neoforged.bus.api;

import java.util.function.Consumer;

/** Delivers posted events to the listeners whose parameter type they are. */
public interface IEventBus {
    /** Adds a listener; it receives only events of its lambda's parameter type (or a subclass). */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Runs the listeners of {@code event}'s type, in the order they were added, and returns the event. */
    <T extends Event> T post(T event);
}
