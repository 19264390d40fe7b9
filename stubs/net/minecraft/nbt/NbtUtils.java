// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: reading and stamping the "DataVersion" of saved NBT.
package net.minecraft.nbt;

import net.minecraft.SharedConstants;

/** NBT helpers. */
public final class NbtUtils {
    private static final String DATA_VERSION = "DataVersion";

    private NbtUtils() {
    }

    /** The tag's {@code DataVersion}, or {@code fallback} when it has none. */
    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getInt(DATA_VERSION).orElse(fallback);
    }

    /** Stamps the current data version on {@code tag} and gives it back. */
    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt(DATA_VERSION, SharedConstants.WORLD_VERSION);
        return tag;
    }
}
