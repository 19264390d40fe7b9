// Stand-in for Minecraft's net.minecraft.nbt.Tag: one NBT value; toString gives SNBT-like text.
package net.minecraft.nbt;

/** An NBT value. Tags compare by value. */
public interface Tag {
    /** The NBT type id: 0 end, 1 byte, 3 int, 4 long, 6 double, 8 string, 9 list, 10 compound. */
    byte getId();

    /** A deep copy (immutable tags return themselves). */
    Tag copy();
}
