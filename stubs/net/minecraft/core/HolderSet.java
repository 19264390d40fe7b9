// Stand-in for Minecraft's net.minecraft.core.HolderSet: an ordered set of registry entries, such as a tag's members.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** Registry entries in order. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    Stream<Holder<T>> stream();

    boolean contains(Holder<T> holder);

    /** The members of one tag. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() {
            return this.key;
        }

        @Override
        public int size() {
            return this.contents.size();
        }

        @Override
        public Stream<Holder<T>> stream() {
            return this.contents.stream();
        }

        @Override
        public boolean contains(Holder<T> holder) {
            return this.contents.contains(holder);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return this.contents.iterator();
        }
    }
}
