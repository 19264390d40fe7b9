// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server's dimension, with its structures, saved data and dropped items.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A dimension on the server. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final StructureManager structureManager = new StructureManager();
    private final DimensionDataStorage dataStorage;
    private final List<ItemStack> droppedItems = new ArrayList<>();

    /** A level of {@code server} whose saved data lives in {@code dataFolder}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public StructureManager structureManager() {
        return this.structureManager;
    }

    public DimensionDataStorage getDataStorage() {
        return this.dataStorage;
    }

    /**
     * Stand-in only: puts the structure {@code id} (from the server's structure registry) into this
     * level over the box between two corners.
     *
     * @throws IllegalArgumentException when the structure is unknown
     */
    public StructureStart placeStructure(Identifier id, BlockPos min, BlockPos max) {
        Holder<Structure> structure = registryAccess().lookupOrThrow(Registries.STRUCTURE).get(id)
                .orElseThrow(() -> new IllegalArgumentException("Unknown structure " + id));
        return this.structureManager.place(structure, min, max);
    }

    /** Stand-in only: the stacks dropped in this level so far, oldest first (the live list). */
    public List<ItemStack> droppedItems() {
        return this.droppedItems;
    }
}
