// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: codecs for UUIDs.
package net.minecraft.core;

import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** UUID helpers. */
public final class UUIDUtil {
    /** A UUID as its usual hyphenated text. */
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(UUIDUtil::parse, UUID::toString);

    private UUIDUtil() {
    }

    private static DataResult<UUID> parse(String text) {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + text + ": " + e.getMessage());
        }
    }
}
