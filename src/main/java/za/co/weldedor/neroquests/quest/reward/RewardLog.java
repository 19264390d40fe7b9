package za.co.weldedor.neroquests.quest.reward;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import za.co.weldedor.neroquests.NeroQuestsCommon;

/** Reward problems logged once per key per run, so a broken reward does not flood the log. */
public final class RewardLog {
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private RewardLog() {
    }

    public static void warnOnce(String key, String format, Object... args) {
        if (LOGGED.add(key)) {
            NeroQuestsCommon.LOGGER.warn(format, args);
        }
    }

    public static void debugOnce(String key, String format, Object... args) {
        if (LOGGED.add(key)) {
            NeroQuestsCommon.LOGGER.debug(format, args);
        }
    }
}
