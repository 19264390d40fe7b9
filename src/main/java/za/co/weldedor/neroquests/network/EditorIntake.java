package za.co.weldedor.neroquests.network;

import za.co.weldedor.neroquests.custom.RateLimiter;

/**
 * Throttles clients on the quest editor wire, in three layers.
 *
 * <p>The <b>inbound</b> layer caps each client's editor traffic as a whole. The
 * <b>global</b> layer bounds the request rate across all clients through one shared
 * slot. The <b>reply</b> layer meters refusal results per client.
 */
public final class EditorIntake {
    /** Requests accepted per client per second. */
    public static final int INBOUND_PER_SECOND = 40;
    /** Requests accepted across all clients per second. */
    public static final int GLOBAL_PER_SECOND = 200;
    /** Refusal replies per client per second. */
    public static final int REPLIES_PER_SECOND = 2;

    // A single constant key, so every client shares one global bucket.
    private static final Object GLOBAL_KEY = new Object();

    private final RateLimiter inbound = new RateLimiter(INBOUND_PER_SECOND, 1_000L);
    private final RateLimiter global = new RateLimiter(GLOBAL_PER_SECOND, 1_000L);
    private final RateLimiter replies = new RateLimiter(REPLIES_PER_SECOND, 1_000L);

    /** Whether this client may send another editor request this second. */
    public boolean inbound(Object key, long now) {
        return key != null && inbound.tryAcquire(key, now);
    }

    /** Whether another request may be dispatched server-wide this second. */
    public boolean globalSlot(long now) {
        return global.tryAcquire(GLOBAL_KEY, now);
    }

    /** Whether this client may receive another refusal result this second. */
    public boolean replyToRefusal(Object key, long now) {
        return key != null && replies.tryAcquire(key, now);
    }

    /** Forgets all recorded requests. */
    public void clear() {
        inbound.clear();
        global.clear();
        replies.clear();
    }
}
