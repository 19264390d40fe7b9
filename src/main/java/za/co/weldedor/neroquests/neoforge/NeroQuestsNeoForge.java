package za.co.weldedor.neroquests.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.platform.Services;

/** The NeoForge entry: installs the NeoForge helpers, starts the common part and registers the events. */
@Mod(NeroQuestsCommon.MOD_ID)
public final class NeroQuestsNeoForge {

    public NeroQuestsNeoForge(IEventBus modBus) {
        Services.install(new NeoForgePlatformHelper(), new NeoForgeNetworkHelper(modBus));
        NeroQuestsCommon.init();
        NeoForgeQuestEvents.register();
        if (FMLEnvironment.dist.isClient()) {
            NeoForgeQuestClientEvents.register(modBus);
        }
    }
}
