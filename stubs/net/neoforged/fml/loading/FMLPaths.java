// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: the loader's well-known folders.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Folders under the game directory ({@link StandInLoader#setGameDir}). */
public enum FMLPaths {
    /** {@code <gameDir>/config}, created when first asked for. */
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path path = StandInLoader.gameDir().resolve(this.relative);
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
