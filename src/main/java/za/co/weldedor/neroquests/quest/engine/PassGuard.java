package za.co.weldedor.neroquests.quest.engine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Re-entrancy guard with a deferred queue for one subsystem's passes. A request arriving while a
 * pass is in progress cannot run nested — it is queued by identity key and replayed when the
 * outer pass completes (one request per key, queue bounded by {@link #MAX_QUEUED}; the overflow
 * is counted).
 */
final class PassGuard {

    /** Queue ceiling: beyond it new keys are dropped and counted. */
    static final int MAX_QUEUED = 256;

    /** Upper bound on tasks run by one drain; past it the leftovers are dropped and counted. */
    static final int MAX_DRAINED = 1024;

    /** Re-entrancy depth; nested {@link #run} increments it, only the outermost drains. */
    private int depth;
    /** First queued task per identity key, in first-seen order. */
    private final Map<Object, Runnable> queued = new LinkedHashMap<>();
    /** True while the outermost {@link #run} is draining the queue. */
    private boolean draining;
    /** Cumulative requests dropped by the queue ceiling or the drain cap. */
    private int dropped;
    /** Where a deferred request's failure goes. */
    private final Consumer<RuntimeException> onFailure;

    PassGuard(Consumer<RuntimeException> onFailure) {
        this.onFailure = onFailure;
    }

    /** Whether this subsystem's pass is already in progress. */
    boolean inPass() {
        return depth > 0;
    }

    /**
     * Run {@code pass} now; when the outermost pass completes, the requests queued meanwhile
     * are run in first-seen order.
     */
    void run(Runnable pass) {
        depth++;
        try {
            pass.run();
        } finally {
            depth--;
            if (depth == 0 && !draining) {
                drain();
            }
        }
    }

    /**
     * Run the request now when no pass is in progress, otherwise queue it by identity key,
     * replayed when the outer pass completes. A request whose key is already queued is ignored.
     */
    void submit(Object key, Runnable task) {
        if (depth == 0) {
            run(task);
        } else if (!queued.containsKey(key)) {
            if (queued.size() >= MAX_QUEUED) {
                dropped++;
            } else {
                queued.put(key, task);
            }
        }
    }

    /** How many requests this guard has dropped. */
    int dropped() {
        return dropped;
    }

    /** The current queue depth. */
    int queuedCount() {
        return queued.size();
    }

    private void drain() {
        draining = true;
        int ran = 0;
        try {
            while (!queued.isEmpty()) {
                if (ran++ >= MAX_DRAINED) {
                    // Runaway cascade: drop the leftovers and count them.
                    dropped += queued.size();
                    queued.clear();
                    break;
                }
                var it = queued.entrySet().iterator();
                Runnable task = it.next().getValue();
                it.remove();
                try {
                    run(task);
                } catch (RuntimeException e) {
                    onFailure.accept(e);
                }
            }
        } finally {
            draining = false;
        }
    }
}
