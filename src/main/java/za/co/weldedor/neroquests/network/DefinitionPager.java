package za.co.weldedor.neroquests.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

/**
 * Splits a large list of quest definitions into pages whose encoded size stays under
 * a byte budget, and reassembles pages on the client.
 *
 * <p>The split/reassemble mechanics are generic over the element type so they can be
 * tested without a Minecraft boot.
 */
public final class DefinitionPager {
    /** Byte budget for one page. */
    public static final int MAX_PAGE_BYTES = 512 * 1024;
    /** Bytes reserved for a page's fixed header. */
    public static final int HEADER_BYTES = 64;
    /** Largest page count the wire format carries. */
    public static final int MAX_PAGES = 256;

    private DefinitionPager() {}

    /**
     * Greedily packs items into pages of at most {@code bytesPerPage}. Each page holds
     * as many items as fit, closing when the next one would overflow. An item over the
     * budget on its own, or one that would need a page past {@link #MAX_PAGES}, is
     * reported via {@code oversized} and dropped. The result always holds at least one
     * page.
     */
    public static <T> List<List<T>> split(
            List<T> items, ToIntFunction<T> size, int bytesPerPage, Consumer<T> oversized) {
        List<List<T>> pages = new ArrayList<>();
        List<T> current = new ArrayList<>();
        long used = 0;
        for (T item : items) {
            int bytes = size.applyAsInt(item);
            if (bytes < 0 || bytes > bytesPerPage) {
                oversized.accept(item);
                continue;
            }
            if (used + bytes > bytesPerPage && !current.isEmpty()) {
                if (pages.size() + 1 >= MAX_PAGES) {
                    // The page budget is spent: the item cannot be placed.
                    oversized.accept(item);
                    continue;
                }
                pages.add(List.copyOf(current));
                current = new ArrayList<>();
                used = 0;
            }
            current.add(item);
            used += bytes;
        }
        pages.add(List.copyOf(current));
        return List.copyOf(pages);
    }

    /** Encoded size of a string inside a codec: the byte-length prefix plus the UTF-8. */
    public static int utfSize(String text) {
        int bytes = text.getBytes(StandardCharsets.UTF_8).length;
        return varIntSize(bytes) + bytes;
    }

    /** Encoded size of {@code FriendlyByteBuf#writeVarInt}. */
    public static int varIntSize(int value) {
        int size = 1;
        for (int rest = value >>> 7; rest != 0; rest >>>= 7) size++;
        return size;
    }

    /**
     * Reassembles pages into one collection, tolerating duplicate deliveries and a
     * changed page count mid-stream. Pages are identified by a caller-supplied sync id:
     * a page with a different id restarts assembly, so two different streams are never
     * spliced together.
     */
    public static final class Assembler<T> {
        private int syncId;
        private List<List<T>> pages;
        private int received;

        /**
         * Records a page. Returns the assembled collection once every page of the stream
         * has arrived, empty otherwise.
         */
        public synchronized Optional<List<T>> accept(int sync, int index, int total, List<T> items) {
            if (total < 1 || total > MAX_PAGES || index < 0 || index >= total) return Optional.empty();
            if (pages == null || sync != syncId || pages.size() != total) {
                syncId = sync;
                pages = new ArrayList<>(total);
                for (int i = 0; i < total; i++) pages.add(null);
                received = 0;
            }
            if (pages.get(index) == null) {
                pages.set(index, List.copyOf(items));
                received++;
            }
            if (received < total) return Optional.empty();
            List<T> all = new ArrayList<>();
            for (List<T> page : pages) all.addAll(page);
            clear();
            return Optional.of(List.copyOf(all));
        }

        /** Drops any partial stream. */
        public synchronized void clear() {
            pages = null;
            received = 0;
        }
    }
}
