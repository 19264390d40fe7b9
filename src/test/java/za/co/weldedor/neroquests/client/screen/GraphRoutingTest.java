package za.co.weldedor.neroquests.client.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GraphRoutingTest {
    /**
     * The expected arrays assume a node size of 26, so edges sit at 26 and centres at 13.
     */
    private static final int SIZE = GraphGeometry.NODE;

    @Test
    void linesLeaveOnTheFacingSideAndJogAtTheMidpoint() {
        // Side by side on one row: a straight line from the right edge to the left edge.
        assertArrayEquals(new int[] {26, 13, 60, 13}, GraphRouting.route(0, 0, 60, 0, SIZE));
        // Right and lower: horizontal, jogging at the horizontal midpoint.
        int[] elbow = GraphRouting.route(0, 0, 60, 90, SIZE);
        // The line leaves the right edge at (26,13) and jogs at x = (26 + 60) / 2 = 43, then
        // enters the target's left edge at y = 90 + 13.
        assertArrayEquals(new int[] {26, 13, 43, 13, 43, 103, 60, 103}, elbow);
        assertEquals(GraphRouting.ARRIVE_RIGHT, GraphRouting.arrival(elbow));
        // Leftwards.
        assertEquals(GraphRouting.ARRIVE_LEFT, GraphRouting.arrival(GraphRouting.route(90, 0, 0, 0, SIZE)));
        // Stacked in one column: vertical, from the bottom edge to the top edge, or upwards.
        assertArrayEquals(new int[] {13, 26, 13, 60}, GraphRouting.route(0, 0, 0, 60, SIZE));
        assertEquals(GraphRouting.ARRIVE_UP, GraphRouting.arrival(GraphRouting.route(0, 60, 0, 0, SIZE)));
        // Too close horizontally for a side route but offset: a vertical route with a jog.
        int[] vertical = GraphRouting.route(0, 0, 20, 60, SIZE);
        // The line goes from the bottom edge y 26 to the top edge y 60, and jogs at y = 43 between
        // centre x 13 and 33.
        assertArrayEquals(new int[] {13, 26, 13, 43, 33, 43, 33, 60}, vertical);
        assertEquals(GraphRouting.ARRIVE_DOWN, GraphRouting.arrival(vertical));
        // Overlapping squares: centre to centre, one elbow.
        assertArrayEquals(new int[] {13, 13, 23, 13, 23, 18}, GraphRouting.route(0, 0, 10, 5, SIZE));
        for (int[] path : new int[][] {elbow, vertical, GraphRouting.route(0, 0, 10, 5, SIZE)}) {
            assertTrue(GraphRouting.axisAligned(path));
        }
        assertTrue(!GraphRouting.axisAligned(new int[] {0, 0, 5, 5}));
        // The point (43,50) lies on the elbow's vertical run at x 43, y 13..103. The point (10,50)
        // lies on none of its runs.
        assertTrue(GraphGeometry.onPolyline(43, 50, elbow));
        assertTrue(!GraphGeometry.onPolyline(10, 50, elbow));
    }
}
