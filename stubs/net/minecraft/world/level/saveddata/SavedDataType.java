// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: how one kind of saved data is named, made and stored.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/**
 * One kind of saved data: its id (which names its file), how to make a fresh instance, and the
 * codec it is stored with.
 */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
}
