// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an immutable double tag.
package net.minecraft.nbt;

/** A double value; SNBT form `<value>d`. */
public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public Double box() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value + "d";
    }
}
