package za.co.weldedor.neroquests.link;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.neroquests.NeroQuestsCommon;

/**
 * Quest-thread hooks feeding NeroLink's alert banner.
 *
 * <p>Two alerts, both one-line and id-deduped:
 * <ul>
 *   <li>{@link #REWARD_ALERT_ID} — the player has a reward waiting.</li>
 *   <li>{@link #CHAPTER_ALERT_ID} — a chapter became visible that was not before. The first
 *       report per player only records the baseline.</li>
 * </ul>
 *
 * <p>A failure to reach NeroLink is only logged and never breaks a quest operation.
 */
public final class QuestLinkAlerts {

    public static final String REWARD_ALERT_ID = "neroquests:reward_waiting";
    public static final String CHAPTER_ALERT_ID = "neroquests:new_chapter";
    public static final String REWARD_TEXT = "A reward is waiting for you";
    public static final String CHAPTER_TEXT = "A new chapter appeared";
    public static final long DEDUPE_MILLIS = 60L * 60L * 1000L;

    private static final Map<UUID, Set<Identifier>> SEEN_CHAPTERS = new HashMap<>();

    private QuestLinkAlerts() {
    }

    // ── hooks ──────────────────────────────────────────────────────────────

    /** Called when a reward is added to a player's owed set. */
    static void rewardWaiting(UUID player) {
        raise(player, REWARD_ALERT_ID, REWARD_TEXT);
    }

    /**
     * Called with a player's current visible chapters. The first call per player only records
     * the baseline; a later set containing a chapter not in the baseline raises the alert.
     */
    public static void chaptersVisible(UUID player, Set<Identifier> packOrCustomChapters) {
        Set<Identifier> previous;
        synchronized (SEEN_CHAPTERS) {
            previous = SEEN_CHAPTERS.put(player, new LinkedHashSet<>(packOrCustomChapters));
        }
        if (hasNewChapter(previous, packOrCustomChapters)) {
            raise(player, CHAPTER_ALERT_ID, CHAPTER_TEXT);
        }
    }

    // ── pure logic ─────────────────────────────────────────────────────────

    /** Whether {@code current} carries a chapter absent from {@code previous}; a null baseline is silent. */
    static boolean hasNewChapter(Set<Identifier> previous, Set<Identifier> current) {
        if (previous == null) {
            return false;
        }
        for (Identifier id : current) {
            if (!previous.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an alert with {@code id} may be raised given what the player already holds: at most
     * once per hour per id.
     */
    static boolean mayRaise(List<LinkAlert> existing, String id, long now) {
        for (LinkAlert alert : existing) {
            if (alert.id().equals(id) && now - alert.createdAt() < DEDUPE_MILLIS) {
                return false;
            }
        }
        return true;
    }

    // ── housekeeping ───────────────────────────────────────────────────────

    /** Drops the baselines of players that are no longer online. */
    public static void retainOnline(Set<UUID> online) {
        synchronized (SEEN_CHAPTERS) {
            SEEN_CHAPTERS.keySet().retainAll(online);
        }
    }

    /** Clears all baselines on server stop, so a fresh world re-seeds silently. */
    public static void serverStopped() {
        synchronized (SEEN_CHAPTERS) {
            SEEN_CHAPTERS.clear();
        }
    }

    // ── internals ──────────────────────────────────────────────────────────

    private static void raise(UUID player, String id, String text) {
        MinecraftServer server = QuestLinkAccess.server();
        if (server == null || player == null) {
            return;
        }
        try {
            LinkAlerts alerts = LinkAlerts.get(server);
            if (!mayRaise(alerts.list(player), id, System.currentTimeMillis())) {
                return;
            }
            alerts.raise(server, player, LinkAlert.raise(id, "neroquests", LinkAlert.Severity.INFO, text));
        } catch (RuntimeException | LinkageError e) {
            NeroQuestsCommon.LOGGER.debug("[NeroQuests] Could not raise the NeroLink alert '{}'.", id, e);
        }
    }
}
