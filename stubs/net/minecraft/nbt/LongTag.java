// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an immutable long tag.
package net.minecraft.nbt;

/** A long value; SNBT form `<value>L`. */
public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Long box() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value + "L";
    }
}
