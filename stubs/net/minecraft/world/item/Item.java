// Stand-in for Minecraft's net.minecraft.world.item.Item: one kind of item, with its maximum stack size.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/**
 * An item kind. Its id comes from {@link Properties#setId}, or else from its registration in
 * {@link BuiltInRegistries#ITEM}; its name is the translation {@code item.<namespace>.<path>}.
 */
public class Item implements ItemLike {
    private final int maxStackSize;
    private final ResourceKey<Item> id;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.id = properties.id;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return this.maxStackSize;
    }

    /** {@code item.<namespace>.<path>}, or {@code item.unregistered} before the item has an id. */
    public String getDescriptionId() {
        Identifier key = id();
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }

    /** The name shown for {@code stack}: the item's translated name. */
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    private Identifier id() {
        return this.id != null ? this.id.identifier() : BuiltInRegistries.ITEM.getKey(this);
    }

    /** The item's id, or {@code unregistered}. */
    @Override
    public String toString() {
        Identifier key = id();
        return key == null ? "unregistered" : key.toString();
    }

    /** How an item is built: its id and maximum stack size (64 unless set). */
    public static class Properties {
        private int maxStackSize = 64;
        private ResourceKey<Item> id;

        public Properties stacksTo(int maxStackSize) {
            if (maxStackSize < 1 || maxStackSize > 99) {
                throw new IllegalArgumentException("Max stack size must be between 1 and 99: " + maxStackSize);
            }
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }
}
