/*
 * Loads saved data through the level's data storage and, when decoding throws
 * IllegalStateException, renames the damaged file with a timestamp suffix, tries the JSON backup
 * kept under the same name, and otherwise uses the supplied fresh instance. backupNow writes that
 * backup by encoding with the type's codec, and restore parses it back with the same codec, so
 * both must be given the same name to meet at one file. Any other exception from loading is not
 * caught here and reaches the caller.
 */
package za.co.weldedor.neroquests.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.function.Supplier;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import za.co.weldedor.neroquests.NeroQuestsCommon;

/**
 * Loads the mod's saved data so that a damaged file never costs the data silently: the damaged
 * file is set aside, the last backup is restored when there is one, and only then is the data
 * started fresh. Backups live in {@code <world>/data/neroquests_backups/}.
 */
public final class SavedDataRecovery {
    private static final String BACKUPS = "neroquests_backups";

    private SavedDataRecovery() {
    }

    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type, Supplier<T> fresh,
            String name) {
        DimensionDataStorage storage = level.getDataStorage();
        try {
            // Loads the file or creates the data; only a decoding failure reported as
            // IllegalStateException leads into recovery.
            return storage.computeIfAbsent(type);
        } catch (IllegalStateException damaged) {
            Path file = storage.dataFile(type);
            NeroQuestsCommon.LOGGER.error("[NeroQuests] Saved data {} is damaged ({}); setting it aside.", name,
                    damaged.getMessage());
            try {
                // The millisecond suffix keeps earlier damaged copies side by side; if the move
                // fails the error is only logged and recovery still goes on.
                Files.move(file, file.resolveSibling(file.getFileName() + ".damaged-" + System.currentTimeMillis()),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                NeroQuestsCommon.LOGGER.error("[NeroQuests] The damaged file {} could not be moved.", file, e);
            }
            T data = restore(level, type, name).orElseGet(() -> {
                NeroQuestsCommon.LOGGER.error("[NeroQuests] No usable backup of {}; starting it empty.", name);
                return fresh.get();
            });
            // Registering the recovered data makes later lookups return this instance, and marking
            // it dirty makes the next save write it in place of the damaged file.
            storage.set(type, data);
            data.setDirty();
            return data;
        }
    }

    /** Writes a backup of {@code data} now. */
    public static <T extends SavedData> void backupNow(ServerLevel level, SavedDataType<T> type, T data, String name,
            RegistryAccess registries) {
        Path file = backupFile(level, name);
        try {
            // getOrThrow turns an encoding error into a RuntimeException, which the catch below
            // logs as a warning, so a failed backup never interrupts the caller.
            JsonElement json = type.codec().encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), data)
                    .getOrThrow();
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json),
                    StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            NeroQuestsCommon.LOGGER.warn("[NeroQuests] The backup of {} could not be written.", name, e);
        }
    }

    private static <T extends SavedData> Optional<T> restore(ServerLevel level, SavedDataType<T> type, String name) {
        Path file = backupFile(level, name);
        // A missing backup is not logged as an error here; the caller logs the empty start
        // instead.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            T restored = type.codec().parse(level.registryAccess().createSerializationContext(
                    JsonOps.INSTANCE), JsonParser.parseString(Files.readString(file))).getOrThrow();
            NeroQuestsCommon.LOGGER.warn("[NeroQuests] Restored {} from its backup {}.", name, file);
            return Optional.of(restored);
        } catch (IOException | RuntimeException e) {
            NeroQuestsCommon.LOGGER.error("[NeroQuests] The backup {} of {} could not be used.", file, name, e);
            return Optional.empty();
        }
    }

    private static Path backupFile(ServerLevel level, String name) {
        // For example, the name neroquests:progress becomes neroquests_progress.json, since a
        // colon is not usable in a file name on every system.
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("data").resolve(BACKUPS)
                .resolve(name.replace(':', '_') + ".json");
    }
}
