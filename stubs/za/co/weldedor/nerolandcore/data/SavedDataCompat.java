// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.data.SavedDataCompat: Core's version-neutral saved-data helpers
package za.co.weldedor.nerolandcore.data;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Builds saved-data types the way the running Minecraft version wants them. */
public final class SavedDataCompat {

    private SavedDataCompat() {
    }

    /** The saved-data type stored under {@code id}, made fresh by {@code factory}, stored with {@code codec}. */
    public static <T extends SavedData> SavedDataType<T> type(Identifier id, Supplier<T> factory, Codec<T> codec) {
        return new SavedDataType<>(id, factory, codec);
    }
}
