package za.co.weldedor.neroquests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.neroquests.compat.neroeconomy.EconomyCompat;
import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.custom.CustomQuests;
import za.co.weldedor.neroquests.network.QuestNetwork;
import za.co.weldedor.neroquests.platform.Services;
import za.co.weldedor.neroquests.quest.engine.CompletionSignals;
import za.co.weldedor.neroquests.registry.ModCreativeTab;
import za.co.weldedor.neroquests.registry.ModItems;

/**
 * The loader-neutral side of NeroQuests: the mod id, the shared logger and the common start that
 * both loader entry classes call once they have installed {@link Services}.
 */
public final class NeroQuestsCommon {
    public static final String MOD_ID = "neroquests";
    public static final Logger LOGGER = LoggerFactory.getLogger("NeroQuests");

    private NeroQuestsCommon() {
    }

    /** Reads the config, registers the items, tab and payloads, and hooks the quest parts together. */
    public static void init() {
        NeroQuestsConfig.load(Services.PLATFORM.configDir());
        ModItems.init();
        ModCreativeTab.init();
        QuestNetwork.init();
        CustomQuests.init();
        CompletionSignals.init();
        EconomyCompat.init();
        LOGGER.info("[NeroQuests] Started.");
    }
}
