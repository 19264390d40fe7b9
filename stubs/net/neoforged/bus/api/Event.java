// Stand-in for NeoForge's net.neoforged.bus.api.Event: the base class of everything posted on an event bus.
package net.neoforged.bus.api;

/** The base class of events. */
public abstract class Event {
    protected Event() {
    }
}
