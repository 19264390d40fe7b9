/*
 * Each setting is a Value built through a helper whose constructor adds it to VALUES, so load
 * visits the settings in declaration order. load parses the file into a JSON object and lets each
 * Value parse its own key or fall back to its default. It then writes every value in effect back
 * to the file, which fills in missing keys and swaps unusable entries for defaults. Until load
 * runs, every setting reads as its default.
 */
package za.co.weldedor.neroquests.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import za.co.weldedor.neroquests.NeroQuestsCommon;

/**
 * The mod's settings, kept in {@code neroquests.json} in the config folder: written with the
 * defaults on first start, read back at every start. A missing or unusable entry falls back to its
 * default, and the file is written again so it lists every setting.
 */
public final class NeroQuestsConfig {
    /**
     * Must be declared above the Value fields. Static fields initialise in text order and each
     * Value constructor adds itself here, so a later declaration would still be null at that
     * point.
     */
    private static final List<Value<?>> VALUES = new ArrayList<>();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Days progress of a quest that is no longer defined is kept before it is pruned. */
    public static final Value<Integer> RETENTION_DAYS = integer("retentionDays", 30, 1, 3650);
    /** Whether reward items that do not fit are dropped at the player's feet (else kept as owed). */
    public static final Value<Boolean> OWED_ITEMS_DROP_WHEN_FULL = bool("owedItemsDropWhenFull", false);
    public static final Value<Boolean> DAILY_CONTRACTS_ENABLED = bool("dailyContractsEnabled", true);
    /**
     * Bounds are inclusive: 1 to 16 are kept, while 0 or 17 is rejected and 3 is used.
     */
    public static final Value<Integer> DAILY_CONTRACTS_PER_DAY = integer("dailyContractsPerDay", 3, 1, 16);
    public static final Value<Boolean> QUEST_UNLOCK_TOASTS = bool("questUnlockToasts", true);
    public static final Value<Integer> CUSTOM_QUEST_MAX_TOTAL = integer("customQuestMaxTotal", 500, 0, 10_000);
    public static final Value<Integer> CUSTOM_CHAPTER_MAX = integer("customChapterMax", 20, 0, 1_000);
    public static final Value<Integer> CUSTOM_REWARD_MAX_STACKS = integer("customRewardMaxStacks", 9, 0, 9);
    public static final Value<Integer> CUSTOM_REWARD_MAX_XP = integer("customRewardMaxXp", 500, 0, 1_000_000);
    public static final Value<Long> CUSTOM_REWARD_MAX_CURRENCY = longValue("customRewardMaxCurrency", 1000L, 0L,
            1_000_000L);
    public static final Value<Boolean> CUSTOM_REWARDS_ESCROWED = bool("customRewardsEscrowed", false);
    /**
     * Kept as one comma-separated string with no range check. A JSON object or array here fails
     * getAsString and falls back.
     */
    public static final Value<String> CUSTOM_LOOT_TABLE_PREFIXES = new Value<>("customLootTablePrefixes",
            "minecraft:chests/,minecraft:gameplay/fishing", JsonElement::getAsString);
    public static final Value<Long> CUSTOM_CURRENCY_DAILY_CAP = longValue("customCurrencyDailyCap", 2000L, 0L,
            Long.MAX_VALUE);
    public static final Value<Integer> CUSTOM_REWARDS_PER_PLAYER_DAILY = integer("customRewardsPerPlayerDaily", 20,
            0, 10_000);

    public static final String FILE_NAME = "neroquests.json";

    private NeroQuestsConfig() {
    }

    /** Reads the file in {@code configDir}, then writes it back complete. */
    public static void load(Path configDir) {
        Path file = configDir.resolve(FILE_NAME);
        JsonObject stored = new JsonObject();
        // With no file, stored stays empty and every setting takes its default.
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(in);
                // A top level that is not an object, such as an array, is ignored without a
                // warning, and all defaults apply.
                if (json.isJsonObject()) {
                    stored = json.getAsJsonObject();
                }
            } catch (IOException | RuntimeException e) {
                NeroQuestsCommon.LOGGER.warn("[NeroQuests] The config file {} could not be read; using the defaults.",
                        file, e);
            }
        }
        JsonObject written = new JsonObject();
        for (Value<?> value : VALUES) {
            // A missing key arrives as null and leaves the default in place.
            value.read(stored.get(value.key));
            // Writes the value in effect, so a rejected entry is replaced by its default in the
            // file.
            written.add(value.key, GSON.toJsonTree(value.get()));
        }
        try {
            Files.createDirectories(configDir);
            // The file is rewritten on every load, even when nothing changed.
            Files.writeString(file, GSON.toJson(written),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            NeroQuestsCommon.LOGGER.warn("[NeroQuests] The config file {} could not be written.", file, e);
        }
    }

    private static Value<Boolean> bool(String key, boolean fallback) {
        return new Value<>(key, fallback, json -> {
            // Without this check Gson would read a string such as "yes" as false. A non-primitive
            // such as an object throws in getAsJsonPrimitive, and read catches it.
            if (!json.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("not true or false");
            }
            return json.getAsBoolean();
        });
    }

    private static Value<Integer> integer(String key, int fallback, int min, int max) {
        // Checked as a long before the cast, so 3000000000 is rejected instead of wrapping to a
        // negative int.
        return new Value<>(key, fallback, json -> (int) inRange(json.getAsLong(), min, max));
    }

    private static Value<Long> longValue(String key, long fallback, long min, long max) {
        return new Value<>(key, fallback, json -> inRange(json.getAsLong(), min, max));
    }

    private static long inRange(long value, long min, long max) {
        // e.g. retentionDays 0 throws "0 is outside 1..3650", read logs it and 30 is used.
        if (value < min || value > max) {
            throw new IllegalArgumentException(value + " is outside " + min + ".." + max);
        }
        return value;
    }

    /** One setting: its key in the file, its default and its current value. */
    public static final class Value<T> implements Supplier<T> {
        private final String key;
        private final T fallback;
        private final Function<JsonElement, T> parser;
        /**
         * Volatile so a value set by load is seen by reads on other threads.
         */
        private volatile T current;

        private Value(String key, T fallback, Function<JsonElement, T> parser) {
            this.key = key;
            this.fallback = fallback;
            this.parser = parser;
            this.current = fallback;
            VALUES.add(this);
        }

        @Override
        public T get() {
            return current;
        }

        private void read(JsonElement json) {
            // Reset first, so a later load with the key removed or broken returns to the default
            // instead of keeping the previous value.
            current = fallback;
            if (json == null) {
                return;
            }
            try {
                current = parser.apply(json);
            } catch (RuntimeException e) {
                NeroQuestsCommon.LOGGER.warn("[NeroQuests] Config value {} = {} is not usable ({}); using {}.",
                        key, json, e.getMessage(), fallback);
            }
        }
    }
}
