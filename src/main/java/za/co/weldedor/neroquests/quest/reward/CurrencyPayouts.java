package za.co.weldedor.neroquests.quest.reward;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import za.co.weldedor.nerolandcore.economy.CoreCurrencies;
import za.co.weldedor.nerolandcore.economy.Currency;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;
import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.compat.neroeconomy.EconomyCompat;
import za.co.weldedor.neroquests.data.OwedReward;
import za.co.weldedor.neroquests.data.PayoutJournal;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.link.QuestLinkAccess;

/**
 * Currency settlement shared by quest rewards and daily contracts.
 *
 * <p>Routing: the default credits currency goes through {@link EconomyCompat}
 * with a request key when it is active; everything else goes through Core
 * {@code CurrencyApi}, which grants nothing when no real provider is
 * installed.</p>
 *
 * <p>Each deposit is journaled through {@link PayoutJournal}: the attempt is
 * recorded before the deposit and cleared after it, so an unclean stop can be
 * recovered. A failed payout is recorded as owed for a later retry.</p>
 */
public final class CurrencyPayouts {

    /** Prefix for a quest-reward request key. */
    public static final String QUEST_KEY_PREFIX = "nq:";

    /** Prefix for a daily-contract request key. */
    public static final String CONTRACT_KEY_PREFIX = "nq:dc:";

    /** Owed entries dropped by the cap during this run. */
    private static int droppedThisRun;

    /** The payout journal, opened lazily per server. */
    private static PayoutJournal journal;
    /**
     * The server instances these were opened and recovered for. A different server object reopens
     * the journal and recovers again.
     */
    private static MinecraftServer journalFor;
    private static MinecraftServer recoveredFor;

    private CurrencyPayouts() {
    }

    /**
     * Pay {@code amount} of {@code currency} to {@code playerId} through
     * {@code EconomyCompat} for credits when it is active, Core
     * {@code CurrencyApi} otherwise. Returns {@code true} on a paid deposit.
     * A failed or refused payout is recorded as owed; a payout refused as
     * invalid is kept as owed but marked permanent. Without a real Core
     * provider nothing is paid or owed.
     *
     * @param server    the server
     * @param playerId  the earner's uuid
     * @param online    the earner if online, else null
     * @param currency  the currency id
     * @param amount    the amount to pay
     * @param reason    the deposit reason
     * @param keyPrefix the request-key prefix (quest vs contract)
     * @param source    the quest or contract id the payout comes from
     * @return {@code true} when the deposit was accepted
     */
    public static boolean pay(MinecraftServer server, UUID playerId, ServerPlayer online,
                              Identifier currency, long amount, String reason,
                              String keyPrefix, Identifier source) {
        QuestProgressState state = QuestProgressState.get(server);
        if (CurrencyReward.DEFAULT_CURRENCY.equals(currency) && EconomyCompat.active()) {
            // Recover payouts interrupted by an earlier stop before taking a new key.
            recoverJournal(server);
            String key = state.nextRequestKey(keyPrefix, source);
            OwedReward attempt = new OwedReward(key, currency, amount, reason, source,
                System.currentTimeMillis(), 0);
            PayoutJournal journal = journal(server);
            // The attempt is journaled before the deposit, so a stop during the call leaves it for
            // recovery to retry under the same key.
            journal.begin(playerId, attempt);
            EconomyCompat.Payout payout;
            try {
                payout = EconomyCompat.pay(server, playerId, amount, reason, key);
            } catch (RuntimeException e) {
                // A provider fault keeps the entry owed.
                owe(state, playerId, online, attempt);
                // The entry is owed before the journal entry is ended. A stop between the two
                // leaves it in both places, which is why recovery's keep skips a request key that
                // is already owed.
                journal.end(key);
                tell(online, Component.translatable("message.neroquests.reward_owed", amount));
                return false;
            }
            if (payout.ok()) {
                journal.end(key);
                return true;
            }
            if (payout.permanent()) {
                RewardLog.warnOnce("currency-invalid-" + source,
                    "[NeroQuests] The economy refused a {}-credit payout from {} as invalid; lower or split it in the data. It is kept as owed but not retried.",
                    amount, source);
            }
            // The owed entry keeps the attempt's key and createdAt, so a later retry reuses the
            // same request key.
            owe(state, playerId, online,
                new OwedReward(key, currency, amount, reason, source, attempt.createdAt(),
                    0, payout.permanent()));
            journal.end(key);
            tell(online, Component.translatable(payout.translationKey()));
            tell(online, Component.translatable("message.neroquests.reward_owed", amount));
            return false;
        }
        // Without a real provider nothing is journaled or owed, so the reward is lost rather than
        // queued.
        if (!CurrencyApi.hasRealProvider()) {
            RewardLog.debugOnce("currency-no-provider", "[NeroQuests] No currency provider is installed, so currency rewards grant nothing. Install a mod that implements Weldedor Core's currency contract (NeroEconomy) to enable them.");
            return false;
        }
        // Core deposit: journaled too, so an interrupted deposit is reported on recovery.
        String key = state.nextRequestKey(keyPrefix, source);
        OwedReward attempt = new OwedReward(key, currency, amount, reason, source,
            System.currentTimeMillis(), 0);
        PayoutJournal journal = journal(server);
        // Recovery only reports this entry and does not repeat it, because a Core deposit takes no
        // request key.
        journal.begin(new PayoutJournal.Entry(playerId, attempt, true));
        boolean deposited;
        try {
            // Core's deposit gets no key, so an exception here leaves it unknown whether anything
            // was paid. It is still recorded as owed.
            deposited = CurrencyApi.deposit(playerId, resolveCurrency(currency), amount);
        } catch (RuntimeException e) {
            // A provider fault keeps the entry owed.
            deposited = false;
        }
        if (deposited) {
            journal.end(key);
            return true;
        }
        owe(state, playerId, online, attempt);
        journal.end(key);
        tell(online, Component.translatable("message.neroquests.reward_owed", amount));
        return false;
    }

    /** The outcome of one retry. */
    private enum RetryOutcome { PAID, TEMPORARY, PERMANENT }

    /**
     * Retry every owed, non-permanent currency entry for {@code player},
     * giving a request key to entries that lack one. Paid entries are removed;
     * a temporary failure stays owed with a bumped attempt; a permanent one is
     * marked permanent and the player is told.
     *
     * @param player   the online player
     * @param announce whether to summarize money that still cannot be paid
     */
    public static void retryOwed(ServerPlayer player, boolean announce) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        QuestProgressState state = QuestProgressState.get(server);
        UUID playerId = player.getUUID();
        if (!state.hasOwed(playerId)) {
            return;
        }
        long paid = 0L;
        for (OwedReward entry : state.owed(playerId)) {
            // Permanent and non-currency entries are not retried here.
            if (entry.permanent() || !entry.isCurrency()) {
                continue;
            }
            OwedReward reward = entry;
            // An entry without a key gets one that is stored before the retry. A retry after a
            // stop then reuses that key instead of drawing a new one.
            if (reward.requestKey().isEmpty()) {
                // The prefix comes from the reason: the contract reason gives "nq:dc:", anything
                // else gives "nq:".
                String prefix = EconomyCompat.REASON_CONTRACT.equals(reward.reason()) ? CONTRACT_KEY_PREFIX : QUEST_KEY_PREFIX;
                reward = reward.withRequestKey(state.nextRequestKey(prefix, reward.source()));
                state.updateOwed(playerId, entry, reward, false);
            }
            switch (retryOne(server, playerId, reward)) {
                case PAID -> {
                    // Updates use reward, not entry, because the stored entry may have just been
                    // replaced by its re-keyed copy.
                    state.updateOwed(playerId, reward, null);
                    paid += reward.amount();
                }
                case TEMPORARY -> state.updateOwed(playerId, reward, reward.retried(), false);
                case PERMANENT -> {
                    state.updateOwed(playerId, reward, reward.retried().asPermanent(), false);
                    player.sendSystemMessage(Component.translatable("message.neroquests.owed_permanent", reward.amount()));
                }
            }
        }
        if (paid > 0L) {
            player.sendSystemMessage(Component.translatable("message.neroquests.owed_paid", paid));
        }
        if (announce && state.hasOwed(playerId)) {
            long still = 0L;
            // The pending total counts only currency entries that are not permanent, the same ones
            // the loop above retries.
            for (OwedReward e : state.owed(playerId)) {
                if (!e.permanent() && e.isCurrency()) still += e.amount();
            }
            if (still > 0L) {
                player.sendSystemMessage(Component.translatable("message.neroquests.owed_pending", still));
            }
        }
    }

    /**
     * Retry exactly one owed entry, the same way {@link #retryOwed} does: paid
     * removes, temporary defers, permanent marks it permanent. A non-currency
     * or already permanent entry is left alone.
     *
     * @param server   the server
     * @param playerId the claimant
     * @param entry    the owed entry to settle
     * @return {@code true} when this call paid the entry
     */
    public static boolean claimOne(MinecraftServer server, UUID playerId, OwedReward entry) {
        if (!entry.isCurrency() || entry.permanent()) {
            return false;
        }
        QuestProgressState state = QuestProgressState.get(server);
        OwedReward reward = entry;
        if (reward.requestKey().isEmpty()) {
            String prefix = EconomyCompat.REASON_CONTRACT.equals(reward.reason()) ? CONTRACT_KEY_PREFIX : QUEST_KEY_PREFIX;
            reward = reward.withRequestKey(state.nextRequestKey(prefix, reward.source()));
            state.updateOwed(playerId, entry, reward, false);
        }
        return switch (retryOne(server, playerId, reward)) {
            case PAID -> {
                state.updateOwed(playerId, reward, null);
                yield true;
            }
            case TEMPORARY -> {
                state.updateOwed(playerId, reward, reward.retried(), false);
                yield false;
            }
            case PERMANENT -> {
                state.updateOwed(playerId, reward, reward.retried().asPermanent(), false);
                yield false;
            }
        };
    }

    /**
     * One retry of one key-bearing currency entry, shared by
     * {@link #retryOwed}, {@link #claimOne} and journal recovery.
     */
    private static RetryOutcome retryOne(MinecraftServer server, UUID playerId, OwedReward reward) {
        boolean credits = CurrencyReward.DEFAULT_CURRENCY.equals(reward.currency());
        try {
            if (credits && EconomyCompat.active()) {
                EconomyCompat.Payout payout = EconomyCompat.pay(server, playerId, reward.amount(),
                    reward.reason(), reward.requestKey());
                if (payout.ok()) {
                    return RetryOutcome.PAID;
                }
                return payout.permanent() ? RetryOutcome.PERMANENT : RetryOutcome.TEMPORARY;
            }
            // Through Core an entry never becomes PERMANENT. With no provider, deposit is not
            // called and the entry stays owed as TEMPORARY.
            return CurrencyApi.hasRealProvider()
                && CurrencyApi.deposit(playerId, resolveCurrency(reward.currency()), reward.amount())
                ? RetryOutcome.PAID : RetryOutcome.TEMPORARY;
        } catch (RuntimeException e) {
            // A provider fault keeps the entry owed.
            return RetryOutcome.TEMPORARY;
        }
    }

    /** Resets the per-run drop counter and the journal state. */
    public static void serverStopped() {
        // Clearing the server references makes the next server reopen the journal and run recovery
        // again.
        droppedThisRun = 0;
        journal = null;
        journalFor = null;
        recoveredFor = null;
    }

    /** The payout journal for {@code server}, opening it on first use. */
    public static synchronized PayoutJournal journal(MinecraftServer server) {
        // The journal is reopened whenever the server object changes, so one world's journal is
        // never used for another.
        if (journalFor != server || journal == null) {
            journalFor = server;
            journal = new PayoutJournal(server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("neroquests_payout_journal.json"));
        }
        return journal;
    }

    /**
     * Recover payouts an unclean stop left in flight, once per server: keyed
     * ones are retried through {@link #retryOne} and kept owed if not paid;
     * Core deposits, which take no request key, are only reported, not
     * repeated.
     */
    public static void recoverJournal(MinecraftServer server) {
        // The check and the mark share one lock so only one caller recovers per server. Recovery
        // itself runs outside the lock. The mark is set first, so recovery is not attempted again
        // for this server even if it throws.
        synchronized (CurrencyPayouts.class) {
            if (recoveredFor == server) {
                return;
            }
            recoveredFor = server;
        }
        QuestProgressState state = QuestProgressState.get(server);
        // This is a one-element array because the anonymous Settler cannot assign a captured
        // local.
        int[] unsettled = {0};
        int found = PayoutJournal.recover(journal(server), new PayoutJournal.Settler() {
            @Override
            public boolean retry(UUID player, OwedReward entry) {
                return retryOne(server, player, entry) == RetryOutcome.PAID;
            }

            @Override
            public void keep(UUID player, OwedReward entry) {
                // Only add the entry if no owed entry already has its request key.
                if (state.owed(player).stream().noneMatch(o -> o.requestKey().equals(entry.requestKey()))) {
                    owe(state, player, null, entry);
                }
            }

            @Override
            public void unsettled(UUID player, OwedReward entry) {
                unsettled[0]++;
            }
        });
        if (unsettled[0] > 0) {
            NeroQuestsCommon.LOGGER.warn("[NeroQuests] {} currency deposit(s) through Weldedor Core were interrupted by an unclean stop; Core's deposit takes no request key, so they were not repeated (they may or may not have been paid).", unsettled[0]);
        }
        if (found > 0) {
            NeroQuestsCommon.LOGGER.info("[NeroQuests] Settled {} payout(s) left in flight by an unclean stop.", found);
        }
    }

    /**
     * Append an owed entry; when the cap drops older entries, the online
     * player is told and a warning with the run's total is logged.
     */
    static void owe(QuestProgressState state, UUID playerId, ServerPlayer online, OwedReward reward) {
        // addOwed returns how many of the oldest entries the cap removed to make room.
        int dropped = state.addOwed(playerId, reward);
        QuestLinkAccess.rewardWaiting(playerId);
        if (dropped > 0) {
            // The count is a total across all players for this run and is cleared by
            // serverStopped.
            droppedThisRun += dropped;
            tell(online, Component.translatable("message.neroquests.owed_dropped", dropped));
            NeroQuestsCommon.LOGGER.warn("[NeroQuests] The owed-reward cap dropped {} oldest entry(ies); {} dropped this run.", dropped, droppedThisRun);
        }
    }

    private static void tell(ServerPlayer online, Component message) {
        if (online != null) {
            online.sendSystemMessage(message);
        }
    }

    /** Resolve the Core currency to deposit: Core credits for the default, otherwise one built from the id. */
    static Currency resolveCurrency(Identifier currency) {
        if (CurrencyReward.DEFAULT_CURRENCY.equals(currency)) {
            return CoreCurrencies.CREDITS;
        }
        // Any other id builds a currency with a translation key from its parts, for example
        // ns:gems gives "currency.ns.gems".
        return Currency.of(currency, "currency." + currency.getNamespace() + "." + currency.getPath());
    }
}
