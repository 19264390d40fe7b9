package za.co.weldedor.neroquests.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.Set;
import java.util.random.RandomGenerator;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.QuestSources;

class EditGateTest {
    private static final Identifier CUSTOM = Identifier.parse("custom:abcdefgh");
    private static final Identifier PACK = Identifier.parse("town:square");

    @Test
    void theGateChecksAuthorityThenRatesThenTheSubjectsLock() {
        RateLimiter burst = EditGate.editorBurst();
        RateLimiter minute = EditGate.editorMinute();
        assertEquals(Optional.of(EditResult.DENIED), EditGate.refusal(false, false, "p", 0, burst, minute, CUSTOM));
        assertEquals(Optional.of(EditResult.DENIED), EditGate.refusal(false, true, null, 0, burst, minute, CUSTOM));
        for (int i = 0; i < EditGate.EDITOR_BURST; i++) {
            assertEquals(Optional.empty(), EditGate.refusal(false, true, "p", 0, burst, minute, CUSTOM));
        }
        assertEquals(Optional.of(EditResult.RATE_LIMITED), EditGate.refusal(false, true, "p", 0, burst, minute, null));
        assertEquals(Optional.empty(), EditGate.refusal(true, false, null, 0, burst, minute, CUSTOM),
                "admins skip authority and rates");
        assertEquals(Optional.of(QuestSources.READ_ONLY), EditGate.refusal(true, false, null, 0, burst, minute, PACK),
                "spine and pack content is read-only even for admins");

        assertTrue(EditGate.lockRefuses(true, true, 3));
        assertFalse(EditGate.lockRefuses(true, true, 4));
        assertFalse(EditGate.lockRefuses(true, false, 0), "a console is never refused");
        assertTrue(EditGate.mayTickManual(QuestSource.PACK, false, true));
        assertFalse(EditGate.mayTickManual(QuestSource.PACK, true, false));
        assertTrue(EditGate.mayTickManual(QuestSource.CUSTOM, true, false));
    }

    @Test
    void authorTextIsCleanedOnceAndMeasuredInCodePoints() {
        assertEquals("Red title", TextSanitizer.clean("  §cRed§r\u0007 title\u200b "));
        String once = TextSanitizer.clean("a\tb\nc§");
        assertEquals(once, TextSanitizer.clean(once));
        assertTrue(TextSanitizer.isClean("line one\nline two"));
        assertFalse(TextSanitizer.hasVisible(" \u200b\t"));
        assertEquals(Optional.of(""), TextSanitizer.cleanWithin("   ", 3));
        assertEquals(Optional.empty(), TextSanitizer.cleanWithin("abcd", 3));
        assertEquals(Optional.of("😀😀😀"), TextSanitizer.cleanWithin("😀😀😀", 3));
    }

    @Test
    void slugsAvoidTakenOnesAndFallBackToDoubleLength() {
        RandomGenerator fixed = new RandomGenerator() {
            @Override
            public long nextLong() {
                return 0;
            }
        };
        String first = SlugGenerator.next(fixed);
        assertTrue(SlugGenerator.isSlug(first));
        String slug = SlugGenerator.unique(fixed, Set.of(first)::contains);
        assertEquals(SlugGenerator.LENGTH * 2, slug.length(), "every short slug was taken");
        assertFalse(SlugGenerator.isSlug("abc1defg"), "1 is not in the alphabet");
    }
}
