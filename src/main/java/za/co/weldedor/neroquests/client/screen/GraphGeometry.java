package za.co.weldedor.neroquests.client.screen;

import java.util.Collection;

/**
 * The arithmetic of the map: world coordinates and grid cells, hit tests, grid snapping, and the
 * free-node slot search.
 */
public final class GraphGeometry {

    /// The world-space grid: every node rests on a multiple of this.
    public static final int GRID = 30;
    /// The drawn size of a node in world units; slightly under the grid.
    public static final int NODE = 26;
    /// The height of a node's label.
    public static final int LABEL_HEIGHT = 12;
    /// The widest a node's label may be.
    public static final int LABEL_MAX = 96;
    /// The drag handle's drawn size.
    public static final int HANDLE = 6;
    /// How close a point must be to an edge segment to hit it.
    public static final double LINE_HIT = 3.0;
    /// The slack kept around the graph while editing.
    public static final int EDIT_SLACK = 60;
    /// The free-slot search width in grid cells.
    public static final int FREE_SLOT_ROW = 8;
    
    private GraphGeometry() {
    }
    
    /// A node cell's world coordinate.
    public static int world(int cell) {
        return cell * GRID;
    }
    
    /// Whether a point lies inside a node's square.
    public static boolean inNode(double mx, double my, int nx, int ny, int size) {
        return mx >= nx && mx < nx + size && my >= ny && my < ny + size;
    }
    
    /// The drag handle's left x, straddling the node's right edge.
    public static int handleX(int nx, int size) {
        return nx + size - 3;
    }
    
    /// The handle's top y, centring it vertically on the node.
    public static int handleY(int ny, int size) {
        return ny + (size - HANDLE) / 2;
    }
    
    /// Whether a point lies on the handle, inside a one-pixel grace margin.
    public static boolean inHandle(double mx, double my, int nx, int ny, int size) {
        int hx = handleX(nx, size);
        int hy = handleY(ny, size);
        return mx >= hx - 1 && mx < hx + HANDLE + 1 && my >= hy - 1 && my < hy + HANDLE + 1;
    }
    
    /**
     * A world coordinate rounded to the nearest whole cell, clamped to the given cell range.
     */
    public static int snap(double world, int min, int max) {
        int cell = (int) Math.round(world / GRID);
        return Math.max(min, Math.min(max, cell));
    }
    
    /** The distance from a point to a line segment; a segment that is a point measures to it. */
    public static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        double cx = ax + t * dx;
        double cy = ay + t * dy;
        return Math.hypot(px - cx, py - cy);
    }
    
    /** Whether a point lies within the hit distance of any segment of a flat polyline. */
    public static boolean onPolyline(double px, double py, int[] points) {
        for (int i = 0; i + 3 < points.length; i += 2) {
            if (distanceToSegment(px, py, points[i], points[i + 1], points[i + 2], points[i + 3]) <= LINE_HIT) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * How wide a node's name may be: up to the next node in its own band, less a 4px breath, never
     * more than <code>LABEL_MAX</code>.
     */
    public static int labelRoom(int index, int[] xs, int[] ys, int count) {
        int room = 100;
        for (int i = 0; i < count; i++) {
            if (i == index) {
                continue;
            }
            int dy = ys[i] - ys[index];
            if (dy > -LABEL_HEIGHT && dy < NODE + LABEL_HEIGHT) {
                room = Math.min(room, Math.abs(xs[i] - xs[index]));
            }
        }
        return Math.max(0, Math.min(LABEL_MAX, room - 4));
    }
    
    /**
     * The first free grid slot for a new node, searched row by row from the origin across a
     * `FREE_SLOT_ROW`-wide band; the origin if none is free.
     */
    public static int[] freeSlot(Collection<Long> occupied) {
        for (int y = 0; y < 1024; y++) {
            for (int x = 0; x < FREE_SLOT_ROW; x++) {
                if (!occupied.contains(key(x, y))) {
                    return new int[]{x, y};
                }
            }
        }
        return new int[]{0, 0};
    }
    
    /** Packs two cell coordinates into one set key. */
    public static long key(int x, int y) {
        return ((long) x << 32) ^ (y & 0xFFFFFFFFL);
    }
}
