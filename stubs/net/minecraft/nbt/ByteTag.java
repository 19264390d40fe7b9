// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an immutable byte tag.
package net.minecraft.nbt;

/** A byte value; SNBT form `<value>b`. */
public record ByteTag(byte value) implements NumericTag {
    /**
     * Makes a new tag on every call, unlike Minecraft, which hands out one cached tag per byte
     * value.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Byte box() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value + "b";
    }
}
