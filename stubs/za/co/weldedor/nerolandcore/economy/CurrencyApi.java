// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.economy.CurrencyApi: Core's currency contract
package za.co.weldedor.nerolandcore.economy;

import java.util.Objects;
import java.util.UUID;

/**
 * Core's currency contract. Deposits go to the installed provider (e.g. NeroEconomy); without one,
 * Core grants nothing.
 */
public final class CurrencyApi {

    /** A real currency provider. */
    public interface Provider {

        /** Credits {@code amount} of {@code currency} to {@code player}; true when accepted. */
        boolean deposit(UUID player, Currency currency, long amount);
    }

    private static volatile Provider provider;

    private CurrencyApi() {
    }

    /** Host- or NeroEconomy-facing: installs the real provider ({@code null} removes it). */
    public static void setProvider(Provider realProvider) {
        provider = realProvider;
    }

    /** True when a real currency provider is installed. */
    public static boolean hasRealProvider() {
        return provider != null;
    }

    /** Deposits through the provider; false when none is installed or it refuses. */
    public static boolean deposit(UUID player, Currency currency, long amount) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(currency, "currency");
        Provider current = provider;
        return current != null && current.deposit(player, currency, amount);
    }
}
