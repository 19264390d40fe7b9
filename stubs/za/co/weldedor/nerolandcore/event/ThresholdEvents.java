// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.event.ThresholdEvents: Core's cross-mod threshold event bus
package za.co.weldedor.nerolandcore.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;

/** Cross-mod bus for threshold crossings: a mod fires under its namespace, listeners receive it. */
public final class ThresholdEvents {

    private static final List<BiConsumer<String, ThresholdCrossing>> LISTENERS = new CopyOnWriteArrayList<>();

    private ThresholdEvents() {
    }

    /** Host-facing: receives every crossing with the namespace of the mod that fired it. */
    public static void listen(BiConsumer<String, ThresholdCrossing> listener) {
        LISTENERS.add(Objects.requireNonNull(listener, "listener"));
    }

    /** Publishes {@code crossing} under {@code namespace} to every listener, in registration order. */
    public static void fire(String namespace, ThresholdCrossing crossing) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(crossing, "crossing");
        for (BiConsumer<String, ThresholdCrossing> listener : LISTENERS) {
            listener.accept(namespace, crossing);
        }
    }

    /**
     * One crossing: the event id, the step that crossed (e.g. a quest id), the world-wide count, the
     * count that crossed, and whether the threshold was crossed (rather than re-reported).
     */
    public record ThresholdCrossing(Identifier event, String step, long worldCount, long count, boolean crossed) {
    }
}
