/*
 * Supplies the common code's platform facts on NeoForge: a mod's display name from the loaded mod
 * list, and the config directory from FML's paths.
 */
package za.co.weldedor.neroquests.neoforge;

import java.nio.file.Path;
import java.util.Optional;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import za.co.weldedor.neroquests.platform.Services;

/** Platform facts from NeoForge's mod loader. */
final class NeoForgePlatformHelper implements Services.PlatformHelper {
    @Override
    public Optional<String> modDisplayName(String modId) {
        // Empty when no mod with this id is loaded.
        return ModList.get().getModContainerById(modId).map(container -> container.getModInfo().getDisplayName());
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
