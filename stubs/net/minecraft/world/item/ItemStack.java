// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: a count of one item, with its component patch.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

/**
 * A mutable stack. It is empty when its item is air or its count is not positive; an empty stack
 * reports {@link Items#AIR} as its item.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private static final String CUSTOM_NAME = "minecraft:custom_name";

    private final Item item;
    private int count;
    private final Map<String, Tag> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this.item == Items.AIR || this.count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : this.item;
    }

    public int getCount() {
        return isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(this.count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    /** Whether the item is in {@code tag} of {@link BuiltInRegistries#ITEM}. */
    public boolean is(TagKey<Item> tag) {
        Item own = getItem();
        for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            if (holder.value() == own) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the component changes this stack carries. */
    public DataComponentPatch getComponentsPatch() {
        return DataComponentPatch.of(this.components);
    }

    /** Sets (or replaces) every component of {@code patch} on this stack. */
    public void applyComponents(DataComponentPatch patch) {
        patch.entries().forEach((key, tag) -> this.components.put(key, tag.copy()));
    }

    /** The custom name when a {@code minecraft:custom_name} string is set, else the item's name. */
    public Component getHoverName() {
        return this.components.get(CUSTOM_NAME) instanceof StringTag name
                ? Component.literal(name.value())
                : getItem().getName(this);
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(this.item, count);
        copy.applyComponents(getComponentsPatch());
        return copy;
    }

    /** Same item and equal component changes (counts may differ). */
    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    /** {@code <count> <item id>}. */
    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
