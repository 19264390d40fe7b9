// Stand-in for Forge's net.minecraftforge.fml.ModList: the loaded mods.
package net.minecraftforge.fml;

import java.util.Optional;

import net.minecraftforge.fml.loading.StandInLoader;

/** The mods the host declared loaded ({@link StandInLoader#addMod}). */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return StandInLoader.mods().containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(StandInLoader.mods().get(modId));
    }
}
