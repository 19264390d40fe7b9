// Stand-in for NeroEconomy's za.co.weldedor.neroeconomy.api.SiblingEconomy: where sibling mods claim a payout caller
package za.co.weldedor.neroeconomy.api;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Sibling mods claim a caller that may pay players under the reasons they name. */
public final class SiblingEconomy {

    private static final Map<String, EconomyCaller.Ledger> LEDGERS = new ConcurrentHashMap<>();

    private SiblingEconomy() {
    }

    /**
     * Claims a caller for {@code modId} paying under {@code reasons}. A repeated claim by the same mod
     * takes the new reasons and keeps the mod's budget and request keys.
     *
     * @throws IllegalStateException when NeroEconomy is not installed
     */
    public static EconomyCaller claim(String modId, Set<String> reasons) {
        NeroEconomy.requireInstalled();
        Objects.requireNonNull(modId, "modId");
        return new EconomyCaller(modId, Set.copyOf(reasons),
                LEDGERS.computeIfAbsent(modId, id -> new EconomyCaller.Ledger()));
    }
}
