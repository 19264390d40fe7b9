package za.co.weldedor.neroquests.custom;

import za.co.weldedor.neroquests.config.NeroQuestsConfig;

/**
 * The limits that shape the custom quest catalogue, read from the server config, plus the
 * fixed bounds shared by the editor and the pack import.
 */
public record CustomLimits(int maxQuests, int maxChapters, int maxStacks, int maxXp, long maxCurrency, boolean escrow) {

    /** An objective list never exceeds this — the per-quest objective cap. */
    public static final int MAX_OBJECTIVES = 12;
    /** A reward list never exceeds this — the reward cap. */
    public static final int MAX_REWARDS = 9;
    /** The smallest accepted objective count. */
    public static final int MIN_COUNT = 1;
    /** The largest accepted objective count. */
    public static final int MAX_COUNT = 1000000;
    /** The inclusive lower bound for fixed block and entity coordinate fields. */
    public static final int MIN_COORD = -512;
    /** The inclusive upper bound for fixed block and entity coordinate fields. */
    public static final int MAX_COORD = 512;
    /** The lowest accepted independent repeat cooldown (one minute). */
    public static final int MIN_COOLDOWN_SECONDS = 60;
    /** The highest accepted independent repeat cooldown (30 days). */
    public static final int MAX_COOLDOWN_SECONDS = 2_592_000;
    /** Upper bound for escrowed reward copies. */
    public static final int MAX_ESCROW_COPIES = 64;

    public static CustomLimits current() {
        try {
            return new CustomLimits(
                    NeroQuestsConfig.CUSTOM_QUEST_MAX_TOTAL.get(),
                    NeroQuestsConfig.CUSTOM_CHAPTER_MAX.get(),
                    NeroQuestsConfig.CUSTOM_REWARD_MAX_STACKS.get(),
                    NeroQuestsConfig.CUSTOM_REWARD_MAX_XP.get(),
                    NeroQuestsConfig.CUSTOM_REWARD_MAX_CURRENCY.get().longValue(),
                    NeroQuestsConfig.CUSTOM_REWARDS_ESCROWED.get());
        } catch (RuntimeException | LinkageError e) {
            return DEFAULTS;
        }
    }

    /** The fallback used when the config cannot be read (the server defaults). */
    public static final CustomLimits DEFAULTS = new CustomLimits(500, 20, 9, 500, 1000L, false);

    /** Whether a fixed coordinate may be saved without changing it. */
    public static boolean coordinateOk(int value) { return value >= MIN_COORD && value <= MAX_COORD; }

    /** Whether a repeat cooldown is within the shared accepted range. */
    public static boolean cooldownOk(int seconds) {
        return seconds >= MIN_COOLDOWN_SECONDS && seconds <= MAX_COOLDOWN_SECONDS;
    }
}
