// Stand-in for NeroEconomy's za.co.weldedor.neroeconomy.api.EconomyResult: the outcome of a sibling payout
package za.co.weldedor.neroeconomy.api;

import java.util.Locale;

/** Outcome of {@link EconomyCaller#pay} and {@link EconomyCaller#canPay}. */
public enum EconomyResult {
    OK,
    /** The amount is not positive or exceeds the per-payout maximum. */
    INVALID,
    /** The reason was not claimed by the caller. */
    UNKNOWN_REASON,
    /** The payout would exceed the caller's budget for the current UTC day. */
    BUDGET_EXHAUSTED;

    public boolean ok() {
        return this == OK;
    }

    /** {@code neroeconomy.result.<name in lower case>}. */
    public String translationKey() {
        return "neroeconomy.result." + name().toLowerCase(Locale.ROOT);
    }
}
