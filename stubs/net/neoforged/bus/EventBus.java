// Stand-in for NeoForge's net.neoforged.bus.EventBus: the event bus that BusBuilder builds.
package net.neoforged.bus;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/**
 * Runs listeners on the posting thread, in the order they were added.
 *
 * <p>A listener is typed by its lambda's parameter, as in
 * {@code addListener((ServerTickEvent.Post event) -> ...)}, and must see only events of that type.
 * The type is erased at run time, so {@link #post} calls every listener inside a
 * {@code try/catch (ClassCastException)}. If the exception's top stack frame is in the listener's own
 * class, or (on JVMs that hide the frames of lambda classes, such as JDK 17 by default) is this bus's
 * own call to the listener, the cast at the lambda's entry failed: the event is not the listener's
 * type and the listener is skipped. Any other ClassCastException came from inside the listener and is
 * rethrown. A skip is remembered per listener and event class, so the failing cast runs once per pair
 * (which also keeps the JIT from throwing stack-less exceptions there).
 */
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // NeoForge works out a listener's event type when the listener is added; this stub learns
        // it only from a failed cast at delivery.
        this.listeners.add(new Listener((Consumer<Object>) (Consumer<?>) listener, ConcurrentHashMap.newKeySet()));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : this.listeners) {
            if (!listener.skipped().contains(event.getClass())) {
                deliver(listener, event);
            }
        }
        return event;
    }

    /** Stand-in only: removes every listener (used by the host's reset). */
    public void clearListeners() {
        this.listeners.clear();
    }

    private static void deliver(Listener listener, Event event) {
        try {
            listener.consumer().accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] stack = e.getStackTrace();
            boolean atEntry = stack.length > 0
                    && (stack[0].getClassName().equals(listener.consumer().getClass().getName())
                            || stack[0].getClassName().equals(EventBus.class.getName())
                                    && stack[0].getMethodName().equals("deliver"));
            if (!atEntry) {
                throw e;
            }
            listener.skipped().add(event.getClass());
        }
    }

    private record Listener(Consumer<Object> consumer, Set<Class<?>> skipped) {
    }
}
