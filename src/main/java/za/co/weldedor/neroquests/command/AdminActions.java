package za.co.weldedor.neroquests.command;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import za.co.weldedor.neroquests.NeroQuestsCommon;

/**
 * Counts admin actions since the server last started.
 *
 * <p>In-memory only: a freshly started server has nothing to report yet.
 */
public final class AdminActions {

    /** The admin actions that are tallied. */
    public enum Kind {
        GRANT,
        REVOKE,
        REVOKE_REPAY,
        RESET_PLAYER,
        EXPORT,
        MANUAL_COMPLETE,
        EDITOR_MUTATION,
        EDITOR_ALLOW,
        EDITOR_DENY,
        EDITOR_LOCK,
        EDITOR_UNLOCK,
        CUSTOM_EXPORT,
        CUSTOM_IMPORT,
        CUSTOM_DELETE
    }

    private static final Map<Kind, Integer> COUNTS = new EnumMap<>(Kind.class);

    private AdminActions() {
    }

    /** Records one use of {@code kind}, logging the running total for this run. */
    public static synchronized int record(Kind kind) {
        int count = COUNTS.getOrDefault(kind, 0) + 1;
        COUNTS.put(kind, count);
        NeroQuestsCommon.LOGGER.info(
                "[NeroQuests] Admin action {}: {} this run.", kind.name().toLowerCase(Locale.ROOT), count);
        return count;
    }

    /** Records one use of {@code kind} without logging. */
    public static synchronized int recordQuiet(Kind kind) {
        int count = COUNTS.getOrDefault(kind, 0) + 1;
        COUNTS.put(kind, count);
        return count;
    }

    /** Forgets the tally when the server stops, so the next start reports from zero. */
    public static synchronized void serverStopped() {
        COUNTS.clear();
    }

    /** How many times {@code kind} has been recorded since the server started. */
    public static synchronized int count(Kind kind) {
        return COUNTS.getOrDefault(kind, 0);
    }
}
