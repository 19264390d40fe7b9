// Stand-in for Minecraft's net.minecraft.world.item.Items: a small fixed set of vanilla items, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Vanilla items (a chosen few; every other vanilla id is unknown here) and the item tags
 * {@code minecraft:logs}, {@code minecraft:planks} and {@code minecraft:coals}.
 */
public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item COBBLESTONE = register("cobblestone", 64);
    public static final Item DIRT = register("dirt", 64);
    public static final Item OAK_LOG = register("oak_log", 64);
    public static final Item BIRCH_LOG = register("birch_log", 64);
    public static final Item SPRUCE_LOG = register("spruce_log", 64);
    public static final Item OAK_PLANKS = register("oak_planks", 64);
    public static final Item STICK = register("stick", 64);
    public static final Item COAL = register("coal", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item APPLE = register("apple", 64);
    public static final Item WHEAT = register("wheat", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item WRITABLE_BOOK = register("writable_book", 1);
    public static final Item PAPER = register("paper", 64);
    public static final Item LEATHER = register("leather", 64);
    public static final Item STRING = register("string", 64);
    public static final Item BONE = register("bone", 64);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", 64);
    public static final Item GUNPOWDER = register("gunpowder", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item BOW = register("bow", 1);
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item SPYGLASS = register("spyglass", 1);
    public static final Item TORCH = register("torch", 64);
    public static final Item CRAFTING_TABLE = register("crafting_table", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", 64);

    static {
        // The tags are bound here with only these members; in Minecraft they come from data packs,
        // where minecraft:logs holds every kind of log, minecraft:planks every plank and
        // minecraft:coals charcoal as well as coal.
        tag("logs", OAK_LOG, BIRCH_LOG, SPRUCE_LOG);
        tag("planks", OAK_PLANKS);
        tag("coals", COAL);
    }

    private Items() {
    }

    /**
     * Every item here is a plain Item, unlike Minecraft, where block items such as stone, chests
     * and torches are BlockItem instances tied to their blocks.
     */
    private static Item register(String name, int maxStackSize) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).stacksTo(maxStackSize));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }

    private static void tag(String name, Item... items) {
        BuiltInRegistries.ITEM.bindTag(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)), List.of(items));
    }
}
