package za.co.weldedor.neroquests.contract;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroquests.compat.neroeconomy.EconomyCompat;
import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.progression.QuestMilestones;
import za.co.weldedor.neroquests.quest.reward.CurrencyPayouts;
import za.co.weldedor.neroquests.quest.reward.CurrencyReward;

/**
 * The daily-contract rules: today's draw is seeded by the UTC day number, so
 * every player sees the same offers and a restart does not reshuffle them; a
 * contract is turned in at most once per player per UTC day; and turning one
 * in pays currency through {@link CurrencyPayouts}.
 */
public final class DailyContracts {
    private static final long MILLIS_PER_DAY = 86_400_000L;

    private DailyContracts() {}

    /** The current UTC day number — the draw seed and the dedup key. */
    public static long today() {
        // floorDiv rounds down for times before the epoch too. The day number changes at UTC
        // midnight whatever the server's time zone is.
        return Math.floorDiv(System.currentTimeMillis(), MILLIS_PER_DAY);
    }

    /**
     * Whether the whole feature is on: {@code daily_contracts.enabled} AND the
     * economy addon active ({@link EconomyCompat}). Off, nothing is offered and
     * nothing pays, regardless of loaded definitions.
     */
    public static boolean available() {
        return NeroQuestsConfig.DAILY_CONTRACTS_ENABLED.get() && EconomyCompat.active();
    }

    /**
     * Today's drawn contracts from the loaded pool — deterministic for a given
     * day and pool (weighted draw without replacement, seeded by the UTC day).
     */
    public static List<DailyContract> drawn(MinecraftServer server) {
        // A mutable copy, because picks are removed from it during the draw.
        List<DailyContract> pool = new ArrayList<>(ContractDefinitions.forServer(server));
        // Never more than the pool holds, so a small pool offers every contract.
        int wanted = Math.min(NeroQuestsConfig.DAILY_CONTRACTS_PER_DAY.get(), pool.size());
        // The seed mixes the day with the pool size. The same day and pool always give the same
        // draw from java.util.Random, while adding or removing a definition reshuffles it.
        Random random = new Random(today() * -7046029254386353131L + pool.size());
        List<DailyContract> out = new ArrayList<>(wanted);
        while (out.size() < wanted && !pool.isEmpty()) {
            // The total is recomputed each round because the previous pick was removed. Every
            // weight is at least 1, so the total stays positive for nextInt while the pool is
            // non-empty.
            int total = 0;
            for (DailyContract contract : pool) {
                total += contract.weight();
            }
            // For example, with weights 3 and 1 the roll is 0–3: rolls 0–2 pick the first contract
            // and a roll of 3 picks the second.
            int roll = random.nextInt(total);
            for (int i = 0; i < pool.size(); i++) {
                roll -= pool.get(i).weight();
                if (roll < 0) {
                    out.add(pool.remove(i));
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Today's offer for one player: {@code done} if already turned in today,
     * {@code payable} if not done, the reward fits today's remaining budget and
     * the economy can pay it.
     */
    public static List<Offer> offerFor(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Returns an empty list with no server or with the feature off, so nothing is shown.
        if (server == null || !available()) {
            return List.of();
        }
        QuestProgressState state = QuestProgressState.get(server);
        long day = today();
        // Each offer is compared against the same remaining budget, not one reduced by the other
        // offers in this list.
        long remaining = EconomyCompat.remainingToday(server);
        List<Offer> offers = new ArrayList<>();
        for (DailyContract contract : drawn(server)) {
            // Done is keyed by player, UTC day and contract id.
            boolean done = state.contractDone(player.getUUID(), day, contract.id());
            boolean payable = !done
                    && contract.reward() <= remaining
                    && EconomyCompat.canPay(server, player.getUUID(), contract.reward());
            offers.add(new Offer(contract, done, payable));
        }
        return offers;
    }

    /** One contract as offered to one player today. */
    public record Offer(DailyContract contract, boolean done, boolean payable) {}

    /** Outcome of {@link #submit}. */
    public enum Result {
        /** Items taken, contract marked done, currency paid. */
        PAID,
        /** Items taken and contract marked done, but the payout did not go through. */
        OWED,
        /** Feature off / economy addon absent — nothing happened. */
        UNAVAILABLE,
        /** Not in today's draw. */
        NOT_OFFERED,
        /** Already turned in today. */
        ALREADY_DONE,
        /** The offer cannot be paid right now. */
        NOT_PAYABLE,
        /** Fewer items held than demanded; nothing taken. */
        NOT_ENOUGH_ITEMS
    }

    /**
     * The turn-in itself: re-offer today (the same drawn list and availability
     * the menu showed), require the items, remove them, mark the day done and
     * pay the reward.
     */
    public static Result submit(ServerPlayer player, Identifier id) {
        MinecraftServer server = player.level().getServer();
        if (server == null || !available()) {
            return Result.UNAVAILABLE;
        }
        // Re-derived now rather than trusted from the menu. A contract that left the draw, was
        // already done or became unpayable since the menu opened is refused.
        Optional<Offer> offer = offerFor(player).stream()
                .filter(o -> o.contract().id().equals(id)).findFirst();
        if (offer.isEmpty()) {
            return Result.NOT_OFFERED;
        }
        if (offer.get().done()) {
            return Result.ALREADY_DONE;
        }
        if (!offer.get().payable()) {
            return Result.NOT_PAYABLE;
        }
        DailyContract contract = offer.get().contract();
        // Checked before anything is removed, so a shortfall takes no items.
        if (held(player, contract) < contract.count()) {
            return Result.NOT_ENOUGH_ITEMS;
        }
        take(player, contract);
        // Marked before the pay attempt, so the contract cannot be turned in
        // twice on the same day.
        QuestProgressState.get(server).markContractDone(player.getUUID(), today(), contract.id());
        // Recorded whether or not the payout below succeeds.
        QuestMilestones.recordFirstContract(server, player.getUUID());
        // A failed payout still leaves the items taken and the day marked, and is reported as
        // OWED.
        boolean paid = CurrencyPayouts.pay(server, player.getUUID(), player,
                CurrencyReward.DEFAULT_CURRENCY, contract.reward(),
                EconomyCompat.REASON_CONTRACT, CurrencyPayouts.CONTRACT_KEY_PREFIX, contract.id());
        return paid ? Result.PAID : Result.OWED;
    }

    /** How many of the contract's demanded items the player holds. */
    private static int held(ServerPlayer player, DailyContract contract) {
        Inventory inventory = player.getInventory();
        int held = 0;
        // Sums every slot the inventory reports, across as many stacks as match.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (contract.target().matches(stack)) {
                held += stack.getCount();
            }
        }
        return held;
    }

    /** Removes exactly the contract's demanded items. */
    private static void take(ServerPlayer player, DailyContract contract) {
        Inventory inventory = player.getInventory();
        int remaining = contract.count();
        // Takes from the lowest slots first and stops once the count is met. The caller has
        // already checked the player holds enough.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (contract.target().matches(stack)) {
                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        // Stacks were shrunk in place, so the inventory is marked changed afterwards.
        inventory.setChanged();
    }
}
