// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: the client's connection events.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

/** The client's connection to a server; listen on the nested events' buses. */
public abstract class ClientPlayerNetworkEvent {
    protected ClientPlayerNetworkEvent() {
    }

    /** The client is leaving the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingOut> BUS = EventBus.create(LoggingOut.class);

        public LoggingOut() {
        }
    }
}
