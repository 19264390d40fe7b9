// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: one placed structure, or none.
package net.minecraft.world.level.levelgen.structure;

/** A structure placed in a level; {@link #INVALID_START} stands for "no structure here". */
public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null);

    private final Structure structure;

    public StructureStart(Structure structure) {
        this.structure = structure;
    }

    public boolean isValid() {
        return this.structure != null;
    }
}
