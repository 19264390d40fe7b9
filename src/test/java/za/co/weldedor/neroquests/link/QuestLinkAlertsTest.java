/*
 * Checks the two rules QuestLinkAlerts applies before it raises a link alert. A chapter set counts
 * as new only when compared with an earlier, non-null report. An alert id that has already been
 * raised stays quiet until DEDUPE_MILLIS have passed since it was raised.
 */
package za.co.weldedor.neroquests.link;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerolandcore.link.LinkAlert;

class QuestLinkAlertsTest {

    @Test
    void alertsAreRaisedForNewChaptersOnlyAfterABaselineAndAtMostHourly() {
        Set<Identifier> one = Set.of(Identifier.parse("town:square"));
        assertFalse(QuestLinkAlerts.hasNewChapter(null, one), "the first report is only a baseline");
        assertFalse(QuestLinkAlerts.hasNewChapter(one, one));
        assertTrue(QuestLinkAlerts.hasNewChapter(one, Set.of(Identifier.parse("town:square"),
                Identifier.parse("town:docks"))));
        LinkAlert raised = new LinkAlert(QuestLinkAlerts.REWARD_ALERT_ID, "neroquests", LinkAlert.Severity.INFO,
                "x", 1_000L);
        // The reward alert was raised at 1 000 ms, so 61 000 ms still falls inside its window. At
        // exactly 1 000 + DEDUPE_MILLIS it may be raised again, so reaching the full interval is
        // enough.
        assertFalse(QuestLinkAlerts.mayRaise(List.of(raised), QuestLinkAlerts.REWARD_ALERT_ID, 1_000L + 60_000L));
        assertTrue(QuestLinkAlerts.mayRaise(List.of(raised), QuestLinkAlerts.REWARD_ALERT_ID,
                1_000L + QuestLinkAlerts.DEDUPE_MILLIS));
        // The window is kept for each alert id, so a recent reward alert does not hold back a
        // chapter alert.
        assertTrue(QuestLinkAlerts.mayRaise(List.of(raised), QuestLinkAlerts.CHAPTER_ALERT_ID, 2_000L));
    }
}
