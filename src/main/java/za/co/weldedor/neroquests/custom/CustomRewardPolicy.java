package za.co.weldedor.neroquests.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.config.NeroQuestsConfig;

/**
 * Limits on rewards of authored quests: which loot tables may be used, and daily caps on
 * currency and on completions per player.
 */
public final class CustomRewardPolicy {

    /** The default allowed loot table prefixes: chest loot and fishing. */
    public static final String DEFAULT_LOOT_PREFIXES = "minecraft:chests/,minecraft:gameplay/fishing";

    /** The most prefixes kept from one config value. */
    public static final int MAX_PREFIXES = 64;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** The server-wide daily budget, shared by all authored quests. */
    public static final DailyBudget BUDGET = new DailyBudget();

    private CustomRewardPolicy() {}

    /** Splits on commas, trims, lowercases and drops empties, keeping at most {@link #MAX_PREFIXES}. */
    public static List<String> parsePrefixes(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        for (String part : raw.split(",")) {
            String prefix = part.trim().toLowerCase(Locale.ROOT);
            if (!prefix.isEmpty() && out.size() < MAX_PREFIXES) {
                out.add(prefix);
            }
        }
        return List.copyOf(out);
    }

    /** Whether the table's id starts with one of the allowed prefixes. */
    public static boolean lootTableAllowed(List<String> prefixes, Identifier table) {
        if (table == null) {
            return false;
        }
        String id = table.toString();
        for (String prefix : prefixes) {
            if (id.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> lootPrefixes() {
        try {
            return parsePrefixes(NeroQuestsConfig.CUSTOM_LOOT_TABLE_PREFIXES.get());
        } catch (RuntimeException | LinkageError e) {
            // Falls back to the default when the config cannot be read.
            return parsePrefixes(DEFAULT_LOOT_PREFIXES);
        }
    }

    public static long currencyDailyCap() {
        try {
            return NeroQuestsConfig.CUSTOM_CURRENCY_DAILY_CAP.get();
        } catch (RuntimeException | LinkageError e) {
            return 2_000;
        }
    }

    public static int perPlayerDaily() {
        try {
            return NeroQuestsConfig.CUSTOM_REWARDS_PER_PLAYER_DAILY.get();
        } catch (RuntimeException | LinkageError e) {
            return 20;
        }
    }

    /** The day number since the epoch, on the UTC calendar. */
    public static long utcDay(long epochMillis) {
        return Math.floorDiv(epochMillis, DAY_MILLIS);
    }

    /**
     * A server-wide daily credit pool plus per-player completion counts, both reset when the UTC
     * day changes.
     */
    public static final class DailyBudget {

        private long day = Long.MIN_VALUE;
        private long credits;
        /** Completions per player today. */
        private final Map<UUID, Integer> completions = new HashMap<>();

        /**
         * Counts one completion for {@code player}. A non-positive limit or a null player is
         * always admitted without counting.
         *
         * @return false once the player has reached today's limit.
         */
        public synchronized boolean admitRecipient(UUID player, long now, int limit) {
            roll(now);
            if (limit <= 0 || player == null) {
                return true;
            }
            int used = completions.getOrDefault(player, 0);
            if (used >= limit) {
                return false;
            }
            completions.put(player, used + 1);
            return true;
        }

        /**
         * Takes up to {@code amount} credits from today's pool, returning how many were granted.
         * A non-positive cap means no limit.
         */
        public synchronized long takeCredits(long amount, long now, long cap) {
            roll(now);
            if (amount <= 0) {
                return 0;
            }
            if (cap <= 0) {
                return amount;
            }
            long granted = Math.min(amount, Math.max(0, cap - credits));
            credits += granted;
            return granted;
        }

        /** The credits granted so far today. */
        public synchronized long creditsToday(long now) {
            roll(now);
            return credits;
        }

        public synchronized void forget(UUID player) {
            completions.remove(player);
        }

        /** Wipes the pool and every per-player count. */
        public synchronized void clear() {
            day = Long.MIN_VALUE;
            credits = 0;
            completions.clear();
        }

        private void roll(long now) {
            long today = utcDay(now);
            if (today != day) {
                day = today;
                credits = 0;
                completions.clear();
            }
        }
    }
}
