package za.co.weldedor.neroquests.custom;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.QuestSources;

/**
 * The pure core of the editor's server-side dispatch gate: a per-second burst limit beside a per-minute limit for
 * editor mutations, a separate per-minute limit for manual objective ticks, and the operator-lock refusal. Kept free
 * of server state so the decisions can be tested without a running server.
 */
public final class EditGate {
    private EditGate() {}

    /** Editor mutations an author may spend per second. */
    public static final int EDITOR_BURST = 20;

    /** Sustained editor mutations per minute. */
    public static final int EDITOR_PER_MINUTE = 200;

    /** Manual objective ticks per minute. */
    public static final int MANUAL_PER_MINUTE = 10;

    public static RateLimiter editorBurst() {
        return new RateLimiter(EDITOR_BURST, 1_000L);
    }

    public static RateLimiter editorMinute() {
        return new RateLimiter(EDITOR_PER_MINUTE, 60_000L);
    }

    public static RateLimiter manualLimiter() {
        return new RateLimiter(MANUAL_PER_MINUTE, 60_000L);
    }

    /**
     * The dispatch decision for one editor mutation, in precedence order: authority, rate limits, then the lock of
     * the mutation's target. {@code subject} may be null, in which case no lock is checked. The returned reason is a
     * translation key; empty means proceed. Admins skip the authority and rate checks.
     */
    public static Optional<String> refusal(
            boolean admin,
            boolean authorised,
            Object rateKey,
            long now,
            RateLimiter burst,
            RateLimiter minute,
            Identifier subject) {
        if (!admin) {
            // A mutation with no rate key is refused just like an unauthorised one.
            if (!authorised || rateKey == null) {
                return Optional.of(EditResult.DENIED);
            }
            if (!burst.tryAcquire(rateKey, now) || !minute.tryAcquire(rateKey, now)) {
                return Optional.of(EditResult.RATE_LIMITED);
            }
        }
        return subject == null ? Optional.empty() : QuestSources.lockKey(subject);
    }

    /**
     * Whether a manual tick proceeds: always for a trusted admin, otherwise only on a custom quest by an authorised
     * caller.
     */
    public static boolean mayTickManual(QuestSource source, boolean authorised, boolean trustedAdmin) {
        return trustedAdmin || source == QuestSource.CUSTOM && authorised;
    }

    /**
     * Whether an open edit page survives a sync: only while edit mode is on and the player can still author.
     */
    public static boolean editModeAfterSync(boolean editMode, boolean canAuthor) {
        return editMode && canAuthor;
    }

    /**
     * Whether a mutating operation is barred by the operator lock. Non-player invokers are never refused; a player
     * below permission level 4 is refused while the lock holds.
     */
    public static boolean lockRefuses(boolean locked, boolean playerInvoker, int opLevel) {
        return locked && playerInvoker && opLevel < 4;
    }
}
