// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: the client's connection events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** The client's connection to a server; listen for the nested events. */
public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    /** The client is leaving the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}
