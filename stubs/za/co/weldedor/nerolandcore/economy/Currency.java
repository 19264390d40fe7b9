// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.economy.Currency: a currency known to Core's currency contract
package za.co.weldedor.nerolandcore.economy;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** A currency: its id and the translation key of its name. Two currencies are equal when their ids are. */
public final class Currency {

    private final Identifier id;
    private final String translationKey;

    private Currency(Identifier id, String translationKey) {
        this.id = Objects.requireNonNull(id, "id");
        this.translationKey = Objects.requireNonNull(translationKey, "translationKey");
    }

    public static Currency of(Identifier id, String translationKey) {
        return new Currency(id, translationKey);
    }

    public Identifier id() {
        return id;
    }

    public String translationKey() {
        return translationKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Currency currency && id.equals(currency.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Currency[" + id + "]";
    }
}
