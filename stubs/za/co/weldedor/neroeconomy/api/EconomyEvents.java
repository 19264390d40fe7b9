// Stand-in for NeroEconomy's za.co.weldedor.neroeconomy.api.EconomyEvents: NeroEconomy's sell, buy and sibling-paid events
package za.co.weldedor.neroeconomy.api;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** NeroEconomy's events. The host posts sales and purchases; sibling payouts post themselves. */
public final class EconomyEvents {

    /** A player sold {@code quantity} of {@code itemId} for {@code amount} credits. */
    public record Sold(UUID seller, String itemId, int quantity, long amount) {
    }

    /** A player bought {@code quantity} of {@code itemId} for {@code amount} credits. */
    public record Bought(UUID buyer, String itemId, int quantity, long amount) {
    }

    /** The sibling mod {@code modId} paid {@code amount} credits to {@code player}. */
    public record SiblingPaid(String modId, UUID player, long amount) {
    }

    private static final List<Consumer<Sold>> SOLD = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Bought>> BOUGHT = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SiblingPaid>> SIBLING_PAID = new CopyOnWriteArrayList<>();

    private EconomyEvents() {
    }

    public static void onSold(Consumer<Sold> listener) {
        SOLD.add(Objects.requireNonNull(listener, "listener"));
    }

    public static void onBought(Consumer<Bought> listener) {
        BOUGHT.add(Objects.requireNonNull(listener, "listener"));
    }

    public static void onSiblingPaid(Consumer<SiblingPaid> listener) {
        SIBLING_PAID.add(Objects.requireNonNull(listener, "listener"));
    }

    /** Host-facing: a sale; the seller's balance goes up by the amount, then listeners hear of it. */
    public static void postSold(Sold sale) {
        checkTrade(sale.quantity(), sale.amount());
        NeroEconomy.credit(sale.seller(), sale.amount());
        SOLD.forEach(listener -> listener.accept(sale));
    }

    /**
     * Host-facing: a purchase; the amount is taken from the buyer's balance, then listeners hear of
     * it. Returns false, with nothing taken or posted, when the buyer cannot afford it.
     */
    public static boolean postBought(Bought purchase) {
        checkTrade(purchase.quantity(), purchase.amount());
        if (!NeroEconomy.debit(purchase.buyer(), purchase.amount())) {
            return false;
        }
        BOUGHT.forEach(listener -> listener.accept(purchase));
        return true;
    }

    static void postSiblingPaid(SiblingPaid paid) {
        SIBLING_PAID.forEach(listener -> listener.accept(paid));
    }

    private static void checkTrade(int quantity, long amount) {
        if (quantity <= 0 || amount < 0) {
            throw new IllegalArgumentException("quantity must be positive and amount not negative");
        }
    }
}
