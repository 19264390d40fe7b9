package za.co.weldedor.neroquests.quest.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * The process-local, in-memory set of emission channels dispatched this session.
 *
 * <p>Capped so channel ids cannot grow the set without bound; the oldest-recorded channel is
 * evicted first. Thread-safe: an insertion-ordered {@link LinkedHashMap} guarded by an intrinsic
 * lock.
 */
public final class SeenChannels {

    /** Distinct channels tracked before the oldest-recorded is evicted. */
    public static final int MAX_CHANNELS = 256;

    private static final Map<Identifier, Boolean> SEEN = new LinkedHashMap<Identifier, Boolean>(32, 0.75f, false) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Identifier, Boolean> eldest) {
            return size() > MAX_CHANNELS;
        }
    };

    private SeenChannels() {}

    /** Record that {@code channel} was dispatched this session. Null-safe. */
    public static synchronized void record(Identifier channel) {
        if (channel != null) SEEN.put(channel, Boolean.TRUE);
    }

    /** Whether {@code channel} has been dispatched this session. Null-safe (false for null). */
    public static synchronized boolean seen(Identifier channel) {
        return channel != null && SEEN.containsKey(channel);
    }

    /** A copied, unmodifiable snapshot of the channels dispatched so far this session. */
    public static synchronized Set<Identifier> seenChannels() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(SEEN.keySet()));
    }

    /** The seen channels in string-sorted order. */
    public static synchronized List<Identifier> sortedIds() {
        List<Identifier> out = new ArrayList<>(SEEN.keySet());
        out.sort(Comparator.comparing(Identifier::toString));
        return List.copyOf(out);
    }

    /** Clear the seen set. */
    public static synchronized void reset() {
        SEEN.clear();
    }
}
