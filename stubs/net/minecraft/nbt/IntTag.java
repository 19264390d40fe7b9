// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an immutable int tag.
package net.minecraft.nbt;

/** A int value; SNBT form `<value>`. */
public record IntTag(int value) implements NumericTag {
    /**
     * Always makes a new tag, unlike Minecraft, which reuses cached tags for small values.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Integer box() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value + "";
    }
}
