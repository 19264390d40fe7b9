// Stand-in for Forge's net.minecraftforge.eventbus.api.bus.EventBus: the bus of one event class (EventBus 7).
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The listeners of one event class, each event class holding its own as a static {@code BUS}. */
public final class EventBus<E> {
    private static final List<EventBus<?>> ALL = new CopyOnWriteArrayList<>();

    private final Class<E> type;
    private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

    private EventBus(Class<E> type) {
        this.type = type;
    }

    /** The bus for events of {@code type}. */
    public static <E> EventBus<E> create(Class<E> type) {
        EventBus<E> bus = new EventBus<>(type);
        ALL.add(bus);
        return bus;
    }

    public void addListener(Consumer<E> listener) {
        this.listeners.add(listener);
    }

    /** Runs every listener, in the order they were added, and returns the event. */
    public E post(E event) {
        for (Consumer<E> listener : this.listeners) {
            listener.accept(event);
        }
        return event;
    }

    /** Stand-in only: removes the listeners of every bus (used by the host's reset). */
    public static void clearAllListeners() {
        for (EventBus<?> bus : ALL) {
            bus.listeners.clear();
        }
    }

    @Override
    public String toString() {
        return "EventBus[" + this.type.getName() + "]";
    }
}
