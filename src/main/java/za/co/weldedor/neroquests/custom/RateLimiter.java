package za.co.weldedor.neroquests.custom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A token bucket per key: {@code capacity} acquisitions per {@code windowMillis}, refilled continuously.
 *
 * <p>Takes the clock as an argument rather than reading one, so it is testable without time passing.
 */
public final class RateLimiter {
    /** At this many distinct keys, adding a new key first prunes buckets that have refilled completely. */
    private static final int PURGE_ABOVE = 1024;

    private final int capacity;
    private final long windowMillis;
    private final Map<Object, double[]> buckets = new HashMap<>();

    public RateLimiter(int capacity, long windowMillis) {
        if (capacity < 1 || windowMillis < 1) {
            throw new IllegalArgumentException("capacity and window must be positive");
        }
        this.capacity = capacity;
        this.windowMillis = windowMillis;
    }

    public synchronized boolean tryAcquire(Object key, long now) {
        double[] bucket = this.buckets.get(key);
        if (bucket == null) {
            if (this.buckets.size() >= PURGE_ABOVE) {
                this.purge(now);
            }
            bucket = new double[] {this.capacity, now};
            this.buckets.put(key, bucket);
        }
        this.refill(bucket, now);
        if (bucket[0] < 1.0) {
            return false;
        }
        bucket[0] -= 1.0;
        return true;
    }

    /** Drop every bucket. */
    public synchronized void clear() {
        this.buckets.clear();
    }

    private void refill(double[] bucket, long now) {
        long elapsed = Math.max(0L, now - (long) bucket[1]);
        bucket[0] = Math.min(this.capacity, bucket[0] + (double) elapsed * this.capacity / this.windowMillis);
        bucket[1] = now;
    }

    /** Removes buckets that are full after refilling, since they hold no state a fresh bucket would not. */
    private void purge(long now) {
        Iterator<double[]> entries = this.buckets.values().iterator();
        while (entries.hasNext()) {
            double[] bucket = entries.next();
            this.refill(bucket, now);
            if (bucket[0] >= this.capacity) {
                entries.remove();
            }
        }
    }
}
