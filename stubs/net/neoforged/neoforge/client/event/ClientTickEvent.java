// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: posted around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** A client tick; listen for {@link Post}. */
public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    /** Posted after the client has ticked. */
    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
