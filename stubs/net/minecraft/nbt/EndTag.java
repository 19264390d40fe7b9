// Stand-in for Minecraft's net.minecraft.nbt.EndTag: the "no value" tag.
package net.minecraft.nbt;

/** The end tag: a single instance with no value. */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return 0;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
