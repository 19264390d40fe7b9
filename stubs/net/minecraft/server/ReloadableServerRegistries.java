// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: the registries rebuilt on each data pack reload (loot tables).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

/** Reloadable registries. */
public final class ReloadableServerRegistries {
    private static final String LOOT_TABLE_DIR = "loot_table/";
    private static final String JSON = ".json";

    /** A few vanilla tables, built in so they exist without the vanilla data pack; packs may override them. */
    private static final Map<String, String> VANILLA_LOOT_TABLES = Map.of(
            "chests/simple_dungeon", """
                    {"pools": [
                      {"rolls": {"min": 1, "max": 3}, "entries": [
                        {"type": "minecraft:item", "name": "minecraft:bread", "weight": 20},
                        {"type": "minecraft:item", "name": "minecraft:wheat", "weight": 20,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 4}}]},
                        {"type": "minecraft:item", "name": "minecraft:iron_ingot", "weight": 10,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 4}}]},
                        {"type": "minecraft:item", "name": "minecraft:gold_ingot", "weight": 5,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 4}}]},
                        {"type": "minecraft:item", "name": "minecraft:diamond", "weight": 2},
                        {"type": "minecraft:item", "name": "minecraft:ender_pearl", "weight": 3}]},
                      {"rolls": 3, "entries": [
                        {"type": "minecraft:item", "name": "minecraft:bone", "weight": 10,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 8}}]},
                        {"type": "minecraft:item", "name": "minecraft:gunpowder", "weight": 10,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 8}}]},
                        {"type": "minecraft:item", "name": "minecraft:rotten_flesh", "weight": 10,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 8}}]},
                        {"type": "minecraft:item", "name": "minecraft:string", "weight": 10,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 8}}]}]}]}
                    """,
            "chests/village/village_weaponsmith", """
                    {"pools": [
                      {"rolls": {"min": 3, "max": 8}, "entries": [
                        {"type": "minecraft:item", "name": "minecraft:diamond", "weight": 3,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 3}}]},
                        {"type": "minecraft:item", "name": "minecraft:iron_ingot", "weight": 10,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 5}}]},
                        {"type": "minecraft:item", "name": "minecraft:gold_ingot", "weight": 5,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 3}}]},
                        {"type": "minecraft:item", "name": "minecraft:bread", "weight": 15,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 3}}]},
                        {"type": "minecraft:item", "name": "minecraft:apple", "weight": 15,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 1, "max": 3}}]},
                        {"type": "minecraft:item", "name": "minecraft:iron_sword", "weight": 5},
                        {"type": "minecraft:item", "name": "minecraft:oak_log", "weight": 5,
                         "functions": [{"function": "minecraft:set_count", "count": {"min": 3, "max": 7}}]}]}]}
                    """,
            "gameplay/fishing", """
                    {"pools": [
                      {"rolls": 1, "entries": [
                        {"type": "minecraft:item", "name": "minecraft:leather", "weight": 10},
                        {"type": "minecraft:item", "name": "minecraft:bone", "weight": 10},
                        {"type": "minecraft:item", "name": "minecraft:rotten_flesh", "weight": 10},
                        {"type": "minecraft:item", "name": "minecraft:stick", "weight": 5},
                        {"type": "minecraft:item", "name": "minecraft:string", "weight": 5},
                        {"type": "minecraft:item", "name": "minecraft:bow", "weight": 1},
                        {"type": "minecraft:item", "name": "minecraft:book", "weight": 1}]}]}
                    """);

    private ReloadableServerRegistries() {
    }

    /** The loot tables of one reload: the built-in ones, then {@code data/<ns>/loot_table/<path>.json} of the packs. */
    public static final class Holder {
        private final Map<Identifier, LootTable> lootTables = new TreeMap<>();

        /** Reads the tables; a table that cannot be read is reported and left out. */
        public Holder(ResourceManager resources) {
            // Without packs, only these three tables exist here. The game reads all of its vanilla
            // loot tables from the vanilla data pack, so in this stub any other vanilla key gives
            // LootTable.EMPTY unless a pack supplies that table.
            VANILLA_LOOT_TABLES.forEach((path, json) ->
                    this.lootTables.put(Identifier.withDefaultNamespace(path), LootTable.fromJson(JsonParser.parseString(json))));
            Map<Identifier, Resource> files = resources.listResources(LOOT_TABLE_DIR, id -> id.getPath().endsWith(JSON));
            for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
                String path = file.getKey().getPath();
                Identifier id = Identifier.fromNamespaceAndPath(file.getKey().getNamespace(),
                        path.substring(LOOT_TABLE_DIR.length(), path.length() - JSON.length()));
                try (BufferedReader reader = file.getValue().openAsReader()) {
                    this.lootTables.put(id, LootTable.fromJson(JsonParser.parseReader(reader)));
                } catch (IOException | JsonParseException | IllegalArgumentException e) {
                    this.lootTables.remove(id);
                    System.err.println("[ReloadableServerRegistries] skipping loot table " + id + " from "
                            + file.getValue().sourcePackId() + ": " + e.getMessage());
                }
            }
        }

        /** The table named by {@code key}, or {@link LootTable#EMPTY} when there is none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return key.registry().equals(Registries.LOOT_TABLE.identifier())
                    ? this.lootTables.getOrDefault(key.identifier(), LootTable.EMPTY)
                    : LootTable.EMPTY;
        }
    }
}
