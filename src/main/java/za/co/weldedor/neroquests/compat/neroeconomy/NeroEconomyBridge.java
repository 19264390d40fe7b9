package za.co.weldedor.neroquests.compat.neroeconomy;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.EconomyCaller;
import za.co.weldedor.neroeconomy.api.EconomyEvents;
import za.co.weldedor.neroeconomy.api.EconomyResult;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.quest.engine.EconomyActivity;

/**
 * Typed access to NeroEconomy's cross-mod API.
 *
 * <p>Kept as a separate class from {@link EconomyCompat}, which holds no
 * reference to {@code za.co.weldedor.neroeconomy.api} and only calls into this
 * class once NeroEconomy is known to be loaded.
 */
final class NeroEconomyBridge {

    /** The caller handle we claimed, or {@code null} while unclaimed. */
    private static EconomyCaller caller;

    private NeroEconomyBridge() {}

    /**
     * Claims a caller for NeroQuests' payout reasons and subscribes to
     * NeroEconomy's sell, buy and sibling-paid events.
     *
     * <p>Returns {@code true} when the claim succeeded, {@code false} when the
     * installed NeroEconomy lacks the API.
     */
    static boolean init() {
        EconomyCaller claimed;
        try {
            claimed = SiblingEconomy.claim(
                    "neroquests", Set.of(EconomyCompat.REASON_QUEST, EconomyCompat.REASON_CONTRACT));
            EconomyEvents.onSold(event -> EconomyCompat.activity(event.seller(), EconomyActivity.Kind.SOLD,
                    event.itemId(), event.quantity()));
            EconomyEvents.onBought(event -> EconomyCompat.activity(event.buyer(), EconomyActivity.Kind.BOUGHT,
                    event.itemId(), event.quantity()));
            // Earnings = any other mod's payment that was not our own pay().
            EconomyEvents.onSiblingPaid(event -> {
                if (EconomyCompat.countsAsEarned(event.modId())) {
                    EconomyCompat.activity(event.player(), EconomyActivity.Kind.EARNED, null, event.amount());
                }
            });
        } catch (LinkageError e) {
            // LinkageError covers both NoClassDefFoundError (a build missing the
            // class) and IncompatibleClassChangeError.
            NeroQuestsCommon.LOGGER.info(
                    "[NeroQuests] NeroEconomy's cross-mod API (version 1) is not available in the installed NeroEconomy; "
                            + "staying on Core's currency contract.");
            return false;
        }
        caller = claimed;
        return true;
    }

    static EconomyCompat.Payout pay(MinecraftServer server, UUID player, long amount, String reason,
                                    String requestKey) {
        var result = caller.pay(server, player, amount, reason, requestKey);
        // INVALID and UNKNOWN_REASON will not resolve on a retry, so they are
        // reported as permanent failures.
        boolean permanent = result == EconomyResult.INVALID || result == EconomyResult.UNKNOWN_REASON;
        return new EconomyCompat.Payout(result.ok(), result.translationKey(), permanent);
    }

    static boolean canPay(MinecraftServer server, UUID player, long amount) {
        return caller.canPay(server, player, amount).ok();
    }

    static long remainingToday(MinecraftServer server) {
        return caller.remainingToday(server);
    }
}
