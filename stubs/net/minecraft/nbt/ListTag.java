// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a mutable list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** A mutable list of tags; equal to another list with equal elements in the same order. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return this.items.get(index);
    }

    @Override
    public int size() {
        return this.items.size();
    }

    @Override
    public void add(int index, Tag tag) {
        this.items.add(index, Objects.requireNonNull(tag));
    }

    @Override
    public Tag set(int index, Tag tag) {
        return this.items.set(index, Objects.requireNonNull(tag));
    }

    @Override
    public Tag remove(int index) {
        return this.items.remove(index);
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this.items) {
            copy.add(tag.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return this.items.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
