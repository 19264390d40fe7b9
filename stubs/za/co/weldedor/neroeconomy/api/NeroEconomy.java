// Stand-in for NeroEconomy's za.co.weldedor.neroeconomy.api.NeroEconomy: the economy's installation and balances
package za.co.weldedor.neroeconomy.api;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import za.co.weldedor.nerolandcore.economy.CoreCurrencies;
import za.co.weldedor.nerolandcore.economy.Currency;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * Host-facing: the in-memory economy. Until {@link #install()} the economy is absent (sibling claims
 * and trades are refused). Telling the mod that "neroeconomy" is loaded is the host's part, through
 * NeroLandCore's {@code Services.setModList}.
 */
public final class NeroEconomy {

    private static final Map<UUID, Long> BALANCES = new ConcurrentHashMap<>();
    private static volatile boolean installed;

    private NeroEconomy() {
    }

    /** Activates the economy and makes it NeroLandCore's currency provider for credits. */
    public static synchronized void install() {
        installed = true;
        CurrencyApi.setProvider(new CurrencyApi.Provider() {
            @Override
            public boolean deposit(UUID player, Currency currency, long amount) {
                if (!CoreCurrencies.CREDITS.equals(currency) || amount <= 0) {
                    return false;
                }
                credit(player, amount);
                return true;
            }
        });
    }

    /** The player's credits balance. */
    public static long balance(UUID player) {
        return BALANCES.getOrDefault(player, 0L);
    }

    static void requireInstalled() {
        if (!installed) {
            throw new IllegalStateException("NeroEconomy is not installed");
        }
    }

    static void credit(UUID player, long amount) {
        requireInstalled();
        BALANCES.merge(Objects.requireNonNull(player, "player"), amount, Math::addExact);
    }

    /** Takes {@code amount} from the player; false, taking nothing, when the balance is too low. */
    static boolean debit(UUID player, long amount) {
        requireInstalled();
        boolean[] taken = {false};
        BALANCES.compute(Objects.requireNonNull(player, "player"), (id, balance) -> {
            long current = balance == null ? 0L : balance;
            if (current < amount) {
                return balance;
            }
            taken[0] = true;
            return current - amount;
        });
        return taken[0];
    }
}
