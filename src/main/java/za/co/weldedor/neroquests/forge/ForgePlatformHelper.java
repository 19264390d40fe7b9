/*
 * Supplies the common code's platform facts on Forge: a mod's display name from the loaded mod
 * list, and the config directory from FML's paths.
 */
package za.co.weldedor.neroquests.forge;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import za.co.weldedor.neroquests.platform.Services;

/** Platform facts from Forge's mod loader. */
final class ForgePlatformHelper implements Services.PlatformHelper {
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
