// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a kind of generated structure (village, stronghold, ...).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.resources.Identifier;

/** A structure kind, named by its id. */
public final class Structure {
    private final Identifier id;

    public Structure(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return this.id;
    }

    @Override
    public String toString() {
        return "Structure[" + this.id + "]";
    }
}
