// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: the common type of the number tags.
package net.minecraft.nbt;

/** A number tag. */
public interface NumericTag extends Tag {
    /** The value as a boxed number of the tag's own type. */
    Number box();
}
