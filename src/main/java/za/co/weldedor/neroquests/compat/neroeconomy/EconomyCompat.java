package za.co.weldedor.neroquests.compat.neroeconomy;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.platform.Services;
import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.quest.engine.EconomyActivity;
import za.co.weldedor.neroquests.quest.engine.QuestTriggers;

/**
 * The single seam quest code touches on NeroEconomy's behalf.
 *
 * <p>Fully optional. Absent NeroEconomy every method here is a quiet no-op apart
 * from {@link #pay} failing with {@code message.neroquests.economy_unavailable}.
 *
 * <p>{@link #active()} only goes true once {@link #init()} has both seen the mod
 * <em>and</em> successfully set up the bridge to its cross-mod API.
 */
public final class EconomyCompat {

    /** NeroEconomy's mod id. */
    public static final String ECONOMY_MOD_ID = "neroeconomy";

    /** The reason quest effects pay under. */
    public static final String REASON_QUEST = "quest_reward";

    /** The reason daily contracts pay under. */
    public static final String REASON_CONTRACT = "daily_contract";

    private static volatile boolean active;

    /** Outcome of asking NeroEconomy for a payout. */
    public record Payout(boolean ok, String translationKey, boolean permanent) {
    }

    private EconomyCompat() {}

    /**
     * Sets up the NeroEconomy bridge if NeroEconomy is installed. The seam is
     * active only when the bridge reports success.
     */
    public static void init() {
        if (!Services.PLATFORM.isModLoaded(ECONOMY_MOD_ID)) {
            NeroQuestsCommon.LOGGER.debug("[NeroQuests] NeroEconomy not installed; quest credits use Core's currency contract.");
            return;
        }
        try {
            active = NeroEconomyBridge.init();
        } catch (LinkageError | RuntimeException e) {
            // An incompatible or failing NeroEconomy is treated as absent rather than
            // taking down mod init — quest credits fall back to Core's currency.
            active = false;
            NeroQuestsCommon.LOGGER.warn(
                    "[NeroQuests] NeroEconomy is installed but its cross-mod API could not be used ({}); "
                            + "quest credits fall back to Core's currency contract.",
                    e.getClass().getSimpleName());
        }
        if (active) {
            NeroQuestsCommon.LOGGER.info(
                    "[NeroQuests] NeroEconomy detected: budgeted quest payouts and economy objectives enabled.");
        }
    }

    /** True once the bridge was set up — see the class doc. */
    public static boolean active() {
        return active;
    }

    /**
     * Pays {@code player} through NeroEconomy, passing {@code requestKey} along
     * with the payout.
     */
    public static Payout pay(MinecraftServer server, UUID player, long amount, String reason, String requestKey) {
        if (!active) {
            return new Payout(false, "message.neroquests.economy_unavailable", false);
        }
        return NeroEconomyBridge.pay(server, player, amount, reason, requestKey);
    }

    /** Whether {@code player} can be paid {@code amount} — always false when
     * NeroEconomy is not active. */
    public static boolean canPay(MinecraftServer server, UUID player, long amount) {
        return active && NeroEconomyBridge.canPay(server, player, amount);
    }

    /** What can still be paid out today. Zero when NeroEconomy is not active. */
    public static long remainingToday(MinecraftServer server) {
        return active ? NeroEconomyBridge.remainingToday(server) : 0L;
    }

    // ---- activity ----------------------------------

    /**
     * Does money arriving from {@code payingModId} count as quest progress
     * ("earn X")? Payments made by NeroQuests itself do not, so a quest reward
     * never credits quest progress.
     */
    public static boolean countsAsEarned(String payingModId) {
        return payingModId != null && !"neroquests".equals(payingModId);
    }

    /** Feeds one economy outcome into quest progression. */
    static void activity(UUID player, EconomyActivity.Kind kind, String itemId, long amount) {
        if (!active || player == null || amount <= 0) {
            return;
        }
        QuestTriggers.economyActivity(player, new EconomyActivity(kind, itemId, amount));
    }
}
