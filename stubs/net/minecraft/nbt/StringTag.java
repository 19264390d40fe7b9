// Stand-in for Minecraft's net.minecraft.nbt.StringTag: an immutable string tag.
package net.minecraft.nbt;

/** A string value; SNBT form is the double-quoted, escaped string. */
public record StringTag(String value) implements Tag {
    public StringTag {
        if (value == null) {
            throw new NullPointerException("Null string not allowed");
        }
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return quote(this.value);
    }

    /** {@code text} in double quotes, with backslashes and quotes escaped. */
    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
