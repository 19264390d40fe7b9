// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: weighted pools of item entries, rolled into stacks.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.IdentifierException;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A loot table read from vanilla's JSON form, covering: pools with {@code rolls} (a number,
 * {@code {"value": n}} or {@code {"min": a, "max": b}}), entries of type {@code minecraft:item}
 * ({@code name}, {@code weight}) and {@code minecraft:empty} ({@code weight}), and the
 * {@code minecraft:set_count} function (same number forms). Other entry types, functions and all
 * conditions are skipped.
 */
public final class LootTable {
    /** The table with no pools; what a lookup of an unknown table gives. */
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private record Range(int min, int max) {
        int roll(Random random) {
            return this.max <= this.min ? this.min : this.min + random.nextInt(this.max - this.min + 1);
        }
    }

    /** {@code item} null for an empty entry. */
    private record Entry(Item item, int weight, Range count) {
    }

    private record Pool(Range rolls, List<Entry> entries) {
    }

    private LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    /**
     * Stand-in only: reads a table from its JSON.
     *
     * @throws IllegalArgumentException when the JSON is malformed or names an unknown item
     */
    public static LootTable fromJson(JsonElement json) {
        try {
            List<Pool> pools = new ArrayList<>();
            JsonObject root = json.getAsJsonObject();
            if (root.has("pools")) {
                for (JsonElement poolJson : root.getAsJsonArray("pools")) {
                    JsonObject pool = poolJson.getAsJsonObject();
                    List<Entry> entries = new ArrayList<>();
                    for (JsonElement entryJson : pool.getAsJsonArray("entries")) {
                        Entry entry = readEntry(entryJson.getAsJsonObject());
                        if (entry != null) {
                            entries.add(entry);
                        }
                    }
                    pools.add(new Pool(readRange(pool.get("rolls")), entries));
                }
            }
            return new LootTable(pools);
        } catch (IllegalStateException | UnsupportedOperationException | NullPointerException | NumberFormatException
                | IdentifierException e) {
            throw new IllegalArgumentException("Malformed loot table: " + e.getMessage(), e);
        }
    }

    private static Entry readEntry(JsonObject entry) {
        String type = Identifier.parse(entry.get("type").getAsString()).toString();
        int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
        if (type.equals("minecraft:empty")) {
            return new Entry(null, weight, new Range(0, 0));
        }
        if (!type.equals("minecraft:item")) {
            return null;
        }
        Identifier name = Identifier.parse(entry.get("name").getAsString());
        Item item = BuiltInRegistries.ITEM.getValue(name);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item " + name);
        }
        Range count = new Range(1, 1);
        if (entry.has("functions")) {
            for (JsonElement functionJson : entry.getAsJsonArray("functions")) {
                JsonObject function = functionJson.getAsJsonObject();
                if (Identifier.parse(function.get("function").getAsString()).toString().equals("minecraft:set_count")) {
                    count = readRange(function.get("count"));
                }
            }
        }
        return new Entry(item, weight, count);
    }

    private static Range readRange(JsonElement json) {
        if (json.isJsonPrimitive()) {
            int value = (int) Math.floor(json.getAsDouble());
            return new Range(value, value);
        }
        JsonObject object = json.getAsJsonObject();
        if (object.has("value")) {
            return readRange(object.get("value"));
        }
        return new Range((int) Math.floor(object.get("min").getAsDouble()), (int) Math.floor(object.get("max").getAsDouble()));
    }

    /**
     * Rolls the table with the level's random: each pool picks its roll count of entries by
     * weight; an item entry gives its rolled count, split into stacks of at most the item's
     * maximum stack size.
     */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        Random random = params.getLevel().getRandom();
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : this.pools) {
            int totalWeight = pool.entries().stream().mapToInt(entry -> Math.max(0, entry.weight())).sum();
            if (totalWeight <= 0) {
                continue;
            }
            for (int rolls = pool.rolls().roll(random); rolls > 0; rolls--) {
                int pick = random.nextInt(totalWeight);
                for (Entry entry : pool.entries()) {
                    pick -= Math.max(0, entry.weight());
                    if (pick < 0) {
                        if (entry.item() != null) {
                            addSplit(out, entry.item(), entry.count().roll(random));
                        }
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static void addSplit(List<ItemStack> out, Item item, int count) {
        int max = item.getDefaultMaxStackSize();
        while (count > 0) {
            int size = Math.min(count, max);
            out.add(new ItemStack(item, size));
            count -= size;
        }
    }
}
