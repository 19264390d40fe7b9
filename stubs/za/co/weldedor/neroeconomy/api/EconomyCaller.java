// Stand-in for NeroEconomy's za.co.weldedor.neroeconomy.api.EconomyCaller: a sibling mod's budgeted payout handle
package za.co.weldedor.neroeconomy.api;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * A sibling mod's payout handle: pays credits under its claimed reasons, at most
 * {@link #MAX_PAYOUT} at a time and {@link #DAILY_BUDGET} per UTC day, once per request key.
 */
public final class EconomyCaller {

    /** The largest single payout. */
    public static final long MAX_PAYOUT = 100_000L;

    /** What one caller may pay out per UTC day. */
    public static final long DAILY_BUDGET = 50_000L;

    /** A mod's budget and paid request keys, shared by its claims. */
    static final class Ledger {
        private final Set<String> paidKeys = new HashSet<>();
        private LocalDate day = today();
        private long spent;

        private long remaining() {
            LocalDate now = today();
            if (!now.equals(day)) {
                day = now;
                spent = 0L;
            }
            return DAILY_BUDGET - spent;
        }
    }

    private final String modId;
    private final Set<String> reasons;
    private final Ledger ledger;

    EconomyCaller(String modId, Set<String> reasons, Ledger ledger) {
        this.modId = modId;
        this.reasons = reasons;
        this.ledger = ledger;
    }

    /**
     * Pays {@code amount} credits to {@code player}. A request key that was already paid answers OK
     * without paying again.
     */
    public EconomyResult pay(MinecraftServer server, UUID player, long amount, String reason, String requestKey) {
        EconomyResult result;
        synchronized (ledger) {
            if (requestKey != null && ledger.paidKeys.contains(requestKey)) {
                return EconomyResult.OK;
            }
            if (reason == null || !reasons.contains(reason)) {
                return EconomyResult.UNKNOWN_REASON;
            }
            result = check(player, amount);
            if (!result.ok()) {
                return result;
            }
            NeroEconomy.credit(player, amount);
            ledger.spent += amount;
            if (requestKey != null) {
                ledger.paidKeys.add(requestKey);
            }
        }
        EconomyEvents.postSiblingPaid(new EconomyEvents.SiblingPaid(modId, player, amount));
        return result;
    }

    /** Whether {@code amount} could be paid to {@code player} now (the checks of pay, no payment). */
    public EconomyResult canPay(MinecraftServer server, UUID player, long amount) {
        synchronized (ledger) {
            return check(player, amount);
        }
    }

    /** What this caller may still pay out today. */
    public long remainingToday(MinecraftServer server) {
        synchronized (ledger) {
            return ledger.remaining();
        }
    }

    private EconomyResult check(UUID player, long amount) {
        NeroEconomy.requireInstalled();
        if (player == null || amount <= 0 || amount > MAX_PAYOUT) {
            return EconomyResult.INVALID;
        }
        return amount > ledger.remaining() ? EconomyResult.BUDGET_EXHAUSTED : EconomyResult.OK;
    }

    private static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }
}
