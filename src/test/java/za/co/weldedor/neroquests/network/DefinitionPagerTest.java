/*
 * Tests both halves of definition paging. The first is split, which packs items into pages under a
 * size budget and a page cap and hands each item it cannot place to a callback. The second is the
 * Assembler, which rebuilds a list from numbered pages of one stream. The varint and UTF size
 * helpers are checked as well.
 */
package za.co.weldedor.neroquests.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class DefinitionPagerTest {

    @Test
    void pagesStayUnderTheBudgetAndDropWhatCannotFit() {
        List<String> dropped = new ArrayList<>();
        List<List<String>> pages = DefinitionPager.split(List.of("aaaa", "bbbb", "cc", "huge-item", "dd"),
                String::length, 6, dropped::add);
        // Budget 6 with length as size: aaaa (4) opens page one, and bbbb would make 8, so it
        // opens page two. cc brings that page to exactly 6, so the budget is inclusive. huge-item
        // (9) can never fit and is dropped. dd would make 8, so it opens page three.
        assertEquals(List.of(List.of("aaaa"), List.of("bbbb", "cc"), List.of("dd")), pages);
        assertEquals(List.of("huge-item"), dropped);
        // An empty input still yields one empty page, not zero pages.
        assertEquals(List.of(List.of()), DefinitionPager.split(List.<String>of(), String::length, 6, dropped::add));

        // Past the page budget the rest is dropped, never a page more.
        List<String> tooMany = Collections.nCopies(DefinitionPager.MAX_PAGES + 5, "x");
        List<String> overflow = new ArrayList<>();
        // With a budget of 1 and items of size 1, each page holds one item. MAX_PAGES + 5 items
        // fill every allowed page, and the last 5 go to the overflow callback.
        List<List<String>> capped = DefinitionPager.split(tooMany, String::length, 1, overflow::add);
        assertEquals(DefinitionPager.MAX_PAGES, capped.size());
        assertEquals(5, overflow.size());

        assertEquals(1, DefinitionPager.varIntSize(127));
        assertEquals(2, DefinitionPager.varIntSize(128));
        // A negative int takes the full 5 bytes, because its sign bit makes it the largest
        // unsigned value at 7 bits per byte.
        assertEquals(5, DefinitionPager.varIntSize(-1));
        // é is 2 UTF-8 bytes and a is 1, so 3 bytes of text plus a 1-byte length prefix.
        assertEquals(1 + 3, DefinitionPager.utfSize("éa"), "the prefix counts UTF-8 bytes");
    }

    @Test
    void assemblerToleratesDuplicatesAndRestartsOnANewStream() {
        DefinitionPager.Assembler<String> assembler = new DefinitionPager.Assembler<>();
        assertEquals(Optional.empty(), assembler.accept(1, 1, 2, List.of("b")));
        // Receiving the same page twice neither completes the stream nor breaks it.
        assertEquals(Optional.empty(), assembler.accept(1, 1, 2, List.of("b")));
        // A page of another stream restarts: stream 1's page is not spliced in.
        assertEquals(Optional.empty(), assembler.accept(2, 0, 2, List.of("x")));
        assertEquals(Optional.of(List.of("x", "y")), assembler.accept(2, 1, 2, List.of("y")));
        // Index 2 is outside a total of 2 (valid indexes are 0 and 1), so the page yields nothing.
        assertEquals(Optional.empty(), assembler.accept(3, 2, 2, List.of("bad index")));
        // A stream whose total is 1 completes on its only page.
        assertTrue(assembler.accept(4, 0, 1, List.of("solo")).isPresent());
    }
}
