/*
 * Boots the mod on Forge. It installs the Forge helpers into Services, runs the common start,
 * builds the network channel, then registers the server events and, only on a client, the client
 * events.
 */
package za.co.weldedor.neroquests.forge;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.platform.Services;

/** The Forge entry: installs the Forge helpers, starts the common part and registers the events. */
@Mod(NeroQuestsCommon.MOD_ID)
public final class NeroQuestsForge {

    public NeroQuestsForge(FMLJavaModLoadingContext context) {
        ForgeNetworkHelper network = new ForgeNetworkHelper();
        // Runs before the common start so that code finds the loader's helpers already in
        // Services.
        Services.install(new ForgePlatformHelper(), network);
        NeroQuestsCommon.init();
        // Built after NeroQuestsCommon.init has run, not before.
        network.build();
        ForgeQuestEvents.register();
        if (FMLEnvironment.dist.isClient()) {
            ForgeQuestClientEvents.register();
        }
    }
}
