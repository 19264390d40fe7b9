package za.co.weldedor.neroquests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader-neutral side of NeroQuests: the mod id, the shared logger and the common start that
 * both loader entry classes call.
 */
public final class NeroQuestsCommon {
    public static final String MOD_ID = "neroquests";
    public static final Logger LOGGER = LoggerFactory.getLogger("NeroQuests");

    private NeroQuestsCommon() {
    }
}
