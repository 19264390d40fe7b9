// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: finds the structures placed in a level.
package net.minecraft.world.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structures of one level, each as a box of blocks. */
public final class StructureManager {
    private final List<Placed> placed = new CopyOnWriteArrayList<>();

    private record Placed(Holder<Structure> structure, BlockPos min, BlockPos max, StructureStart start) {
        boolean contains(BlockPos pos) {
            return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                    && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                    && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        }
    }

    /** Stand-in only: places {@code structure} over the box between the two corners (inclusive, any order). */
    public StructureStart place(Holder<Structure> structure, BlockPos corner, BlockPos otherCorner) {
        BlockPos min = new BlockPos(Math.min(corner.getX(), otherCorner.getX()),
                Math.min(corner.getY(), otherCorner.getY()), Math.min(corner.getZ(), otherCorner.getZ()));
        BlockPos max = new BlockPos(Math.max(corner.getX(), otherCorner.getX()),
                Math.max(corner.getY(), otherCorner.getY()), Math.max(corner.getZ(), otherCorner.getZ()));
        StructureStart start = new StructureStart(structure.value());
        this.placed.add(new Placed(structure, min, max, start));
        return start;
    }

    /** The first placed structure whose box contains {@code pos} and that {@code filter} accepts. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> filter) {
        for (Placed structure : this.placed) {
            if (structure.contains(pos) && filter.test(structure.structure())) {
                return structure.start();
            }
        }
        return StructureStart.INVALID_START;
    }

    /** The first placed structure in {@code tag} whose box contains {@code pos}. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        return getStructureWithPieceAt(pos, holder -> holder.is(tag));
    }
}
