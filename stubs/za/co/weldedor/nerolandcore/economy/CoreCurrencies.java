// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.economy.CoreCurrencies: the currencies Core declares
package za.co.weldedor.nerolandcore.economy;

import net.minecraft.resources.Identifier;

/** Core's built-in currencies. */
public final class CoreCurrencies {

    /** Core's default credits, {@code nerolandcore:credits}. */
    public static final Currency CREDITS =
            Currency.of(Identifier.fromNamespaceAndPath("nerolandcore", "credits"), "currency.nerolandcore.credits");

    private CoreCurrencies() {
    }
}
