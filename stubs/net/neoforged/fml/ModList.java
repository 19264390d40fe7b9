// Stand-in for NeoForge's net.neoforged.fml.ModList: the loaded mods.
package net.neoforged.fml;

import java.util.Optional;

import net.neoforged.fml.loading.StandInLoader;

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
