package za.co.weldedor.neroquests.client.screen;

/// The orthogonal elbow routing of prerequisite lines between node squares. A line leaves a
/// node on the side that faces its partner, preferring horizontal routes, and jogs at the midpoint
/// when the ends do not line up.
public final class GraphRouting {

    /// The minimum horizontal gap between squares for a side-to-side route.
    public static final int SIDE_GAP = 4;
    /// An arrival travelling rightwards.
    public static final int ARRIVE_RIGHT = 0;
    /// An arrival travelling leftwards.
    public static final int ARRIVE_LEFT = 1;
    /// An arrival travelling downwards.
    public static final int ARRIVE_DOWN = 2;
    /// An arrival travelling upwards.
    public static final int ARRIVE_UP = 3;

    private GraphRouting() {
    }

    /// The elbow path between two node squares, as flat `x, y, x, y ...` points.
    public static int[] route(int fx, int fy, int tx, int ty, int size) {
        int half = size / 2;
        int ay = fy + half;
        int by = ty + half;
        int ax = fx + half;
        int bx = tx + half;
        if (tx >= fx + size + SIDE_GAP) {
            return horizontal(fx + size, ay, tx, by);
        }
        if (tx + size + SIDE_GAP <= fx) {
            return horizontal(fx, ay, tx + size, by);
        }
        if (ty >= fy + size) {
            return vertical(ax, fy + size, bx, ty);
        }
        if (ty + size <= fy) {
            return vertical(ax, fy, bx, ty + size);
        }
        if (ax == bx || ay == by) {
            return new int[] {ax, ay, bx, by};
        }
        return new int[] {ax, ay, bx, ay, bx, by};
    }

    /// A horizontal path between two side points, jogging vertically at the horizontal midpoint.
    private static int[] horizontal(int ax, int ay, int bx, int by) {
        if (ay == by) {
            return new int[] {ax, ay, bx, by};
        }
        int mx = ax + (bx - ax) / 2;
        return new int[] {ax, ay, mx, ay, mx, by, bx, by};
    }

    /// A vertical path between two edge points, jogging horizontally at the vertical midpoint.
    private static int[] vertical(int ax, int ay, int bx, int by) {
        if (ax == bx) {
            return new int[] {ax, ay, bx, by};
        }
        int my = ay + (by - ay) / 2;
        return new int[] {ax, ay, ax, my, bx, my, bx, by};
    }

    /// The direction of travel along the last segment of a path.
    public static int arrival(int[] points) {
        int n = points.length;
        int dx = points[n - 2] - points[n - 4];
        int dy = points[n - 1] - points[n - 3];
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx >= 0 ? ARRIVE_RIGHT : ARRIVE_LEFT;
        }
        return dy >= 0 ? ARRIVE_DOWN : ARRIVE_UP;
    }

    /// Whether every segment of a flat polyline is axis-aligned.
    public static boolean axisAligned(int[] points) {
        for (int i = 0; i + 3 < points.length; i += 2) {
            if (points[i] != points[i + 2] && points[i + 1] != points[i + 3]) {
                return false;
            }
        }
        return true;
    }
}
