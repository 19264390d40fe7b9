package za.co.weldedor.neroquests.client.screen;

/// The camera of the quest graph: the discrete zoom ladder, the clamped and eased camera,
/// focal zoom, and fit.
///
/// The viewport is the usable map rectangle; `setInsetRight` shrinks the usable width on the
/// right. Every camera property is eased: the target moves instantly and `tick` approaches it.
public final class GraphView {
    
    /// The discrete zoom ladder.
    public static final double[] ZOOM_STEPS = {0.5, 0.75, 1.0, 1.25, 1.5};
    /// Fit never zooms past 100%.
    public static final double FIT_MAX_ZOOM = 1.0;
    /// The minimum screen-pixel gap kept between the content and the viewport edge, both axes.
    public static final int FIT_MARGIN = 16;
    /// Edge-overflow bits: the content's bounding box extending past that viewport edge.
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int UP = 4;
    public static final int DOWN = 8;
    
    /// The ease rate of the exponential approach towards the target.
    private static final double EASE_RATE = 16.0;
    
    private int viewX;
    private int viewY;
    private int viewW = 1;
    private int viewH = 1;
    private int insetRight;
    /// The content bounds in world units.
    private boolean hasBounds;
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    /// The overscroll allowed past the clamp, in world units.
    private double slack;
    private double camX;
    private double camY;
    private double zoom = 1.0;
    private double targetX;
    private double targetY;
    private double targetZoom = 1.0;
    /// The world point a wheel zoom keeps under the cursor until the target zoom is reached.
    private boolean anchored;
    private double anchorWorldX;
    private double anchorWorldY;
    private double anchorScreenX;
    private double anchorScreenY;
    
    /** Sets the usable rectangle the camera centres content in. */
    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewW = Math.max(1, w);
        viewH = Math.max(1, h);
        insetRight = Math.min(insetRight, viewW - 1);
        clampTarget();
    }
    
    /** The right inset: usable width shrinks by this much, so fit centres in what remains. */
    public void setInsetRight(int pixels) {
        int inset = Math.max(0, Math.min(viewW - 1, pixels));
        if (inset != insetRight) {
            insetRight = inset;
            clampTarget();
        }
    }
    
    /** The current right inset. */
    public int insetRight() {
        return insetRight;
    }
    
    /** Sets the content bounds in world units and the overscroll slack that goes with them. */
    public void setBounds(double minX, double minY, double maxX, double maxY, double slack) {
        hasBounds = true;
        this.minX = minX;
        this.minY = minY;
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.slack = Math.max(0, slack);
        clampTarget();
    }
    
    /** Clears the bounds; the camera then moves without constraint. */
    public void clearBounds() {
        hasBounds = false;
    }
    
    /** The current (eased) zoom. */
    public double zoom() {
        return zoom;
    }
    
    /** The zoom the ladder has committed to. */
    public double targetZoom() {
        return targetZoom;
    }
    
    /** The eased camera position in world units. */
    public double cameraX() {
        return camX;
    }
    
    public double cameraY() {
        return camY;
    }
    
    /** The committed camera target. */
    public double targetX() {
        return targetX;
    }
    
    public double targetY() {
        return targetY;
    }
    
    private double centreX() {
        return viewX + viewW / 2.0;
    }
    
    private double centreY() {
        return viewY + viewH / 2.0;
    }
    
    /** Maps a world x to a screen x under the eased camera. */
    public double screenX(double worldX) {
        return centreX() + (worldX - camX) * zoom;
    }
    
    public double screenY(double worldY) {
        return centreY() + (worldY - camY) * zoom;
    }
    
    /** Maps a screen x back to world units under the eased camera. */
    public double worldX(double screenX) {
        return camX + (screenX - centreX()) / zoom;
    }
    
    public double worldY(double screenY) {
        return camY + (screenY - centreY()) / zoom;
    }
    
    /**
     * The largest ladder step that fits the content bounds in the viewport with the margin kept,
     * capped at `maxZoom`; the smallest step is the floor.
     */
    public static double fitZoom(double contentW, double contentH, int viewW, int viewH, int margin, double maxZoom) {
        double availW = Math.max(1, viewW - 2.0 * margin);
        double availH = Math.max(1, viewH - 2.0 * margin);
        double ideal = Math.min(maxZoom, Math.min(availW / Math.max(1, contentW), availH / Math.max(1, contentH)));
        double best = ZOOM_STEPS[0];
        for (double step : ZOOM_STEPS) {
            if (step <= ideal + 1.0e-9) {
                best = step;
            }
        }
        return best;
    }
    
    /** The ladder index nearest a zoom value. */
    public static int nearestStep(double value) {
        int best = 0;
        for (int i = 1; i < ZOOM_STEPS.length; i++) {
            if (Math.abs(ZOOM_STEPS[i] - value) < Math.abs(ZOOM_STEPS[best] - value)) {
                best = i;
            }
        }
        return best;
    }
    
    /**
     * The camera range on one axis. When the content plus margin fits the viewport it is centred
     * with `slack` of play either side; otherwise the camera may pan from one content edge to the
     * other, revealing the margin plus `slack`.
     */
    public static double clampAxis(double cam, double min, double max, int view, int inset, double zoom, double slack) {
        double margin = FIT_MARGIN / zoom;
        double nearEdge = min - margin + (view / 2.0) / zoom;
        double farEdge = max + margin - ((view / 2.0) - inset) / zoom;
        double lo;
        double hi;
        if (farEdge <= nearEdge) {
            // The content fits: centre it, with slack of free pan either side.
            double centre = (nearEdge + farEdge) / 2.0;
            lo = centre - slack;
            hi = centre + slack;
        } else {
            lo = nearEdge - slack;
            hi = farEdge + slack;
        }
        return Math.max(lo, Math.min(hi, cam));
    }
    
    /** Re-clamps the target under the current bounds, viewport and zoom. */
    private void clampTarget() {
        if (!hasBounds) {
            return;
        }
        double x = clampAxis(targetX, minX, maxX, viewW, insetRight, targetZoom, slack);
        double y = clampAxis(targetY, minY, maxY, viewH, 0, targetZoom, slack);
        if (anchored && (x != targetX || y != targetY)) {
            // The clamp moved the target: the cursor's world point rides along with it.
            anchorWorldX = x + (anchorScreenX - centreX()) / targetZoom;
            anchorWorldY = y + (anchorScreenY - centreY()) / targetZoom;
        }
        targetX = x;
        targetY = y;
    }
    
    /** Fit: the whole content in the viewport at the largest step that fits, centred. */
    public void fit(boolean instant) {
        fit(instant, ZOOM_STEPS[0]);
    }
    
    /**
     * Fit with a zoom floor: the fitted zoom is raised to `minZoom` if it falls below it. Fit still
     * never zooms past 100%, whatever the floor asks.
     */
    public void fit(boolean instant, double minZoom) {
        anchored = false;
        if (!hasBounds) {
            targetX = 0;
            targetY = 0;
            targetZoom = 1.0;
        } else {
            int usable = viewW - insetRight;
            double fitted = fitZoom(maxX - minX, maxY - minY, usable, viewH, FIT_MARGIN, FIT_MAX_ZOOM);
            targetZoom = Math.max(fitted, Math.min(FIT_MAX_ZOOM, minZoom));
            double z = targetZoom;
            double margin = FIT_MARGIN / z;
            if (maxX - minX + 2.0 * margin <= usable / z) {
                // Fits horizontally: centre in the usable (inset) width.
                targetX = (minX + maxX) / 2.0 + insetRight / (2.0 * z);
            } else {
                targetX = (minX - margin) + (viewW / 2.0) / z;
            }
            if (maxY - minY + 2.0 * margin <= viewH / z) {
                targetY = (minY + maxY) / 2.0;
            } else {
                targetY = (minY - margin) + (viewH / 2.0) / z;
            }
            clampTarget();
        }
        if (instant) {
            snap();
        }
    }
    
    /** Snaps the eased camera onto the target. */
    public void snap() {
        camX = targetX;
        camY = targetY;
        zoom = targetZoom;
        anchored = false;
    }
    
    /**
     * Steps the zoom ladder one notch towards `direction` (positive zooms in), keeping the world
     * point under `(sx,sy)` fixed as the scale changes. Returns whether the scale moved; an
     * unchanged scale (already at a terminal step) does nothing.
     */
    public boolean zoomBy(int direction, double sx, double sy) {
        int index = Math.max(0, Math.min(ZOOM_STEPS.length - 1, nearestStep(targetZoom) + Integer.signum(direction)));
        double next = ZOOM_STEPS[index];
        if (next == targetZoom || direction == 0) {
            return false;
        }
        // Solve the camera that keeps the world point under the cursor at the cursor.
        double wx = targetX + (sx - centreX()) / targetZoom;
        double wy = targetY + (sy - centreY()) / targetZoom;
        targetZoom = next;
        targetX = wx - (sx - centreX()) / next;
        targetY = wy - (sy - centreY()) / next;
        anchored = true;
        anchorScreenX = sx;
        anchorScreenY = sy;
        anchorWorldX = wx;
        anchorWorldY = wy;
        clampTarget();
        return true;
    }
    
    /** Pans the target by a screen-space delta; `instant` moves the camera with it. */
    public void panBy(double dxScreen, double dyScreen, boolean instant) {
        anchored = false;
        targetX -= dxScreen / targetZoom;
        targetY -= dyScreen / targetZoom;
        clampTarget();
        if (instant) {
            camX = targetX;
            camY = targetY;
        }
    }
    
    /**
     * Moves the target just enough that a world-space rectangle lies inside the inset viewport,
     * less the given margin, then re-clamps.
     */
    public void ensureVisible(double elementX, double elementY, double elementWidth, double elementHeight, int margin) {
        anchored = false;
        double zoom = targetZoom;
        double screenLeft = centreX() + (elementX - targetX) * zoom;
        double screenRight = screenLeft + elementWidth * zoom;
        double screenTop = centreY() + (elementY - targetY) * zoom;
        double screenBottom = screenTop + elementHeight * zoom;
        
        double viewRight = viewX + viewW - insetRight - margin;
        double viewBottom = viewY + viewH - margin;
        
        if (screenRight > viewRight) {
            targetX += (screenRight - viewRight) / zoom;
        } else if (screenLeft < viewX + margin) {
            targetX -= (viewX + margin - screenLeft) / zoom;
        }
        
        if (screenBottom > viewBottom) {
            targetY += (screenBottom - viewBottom) / zoom;
        } else if (screenTop < viewY + margin) {
            targetY -= (viewY + margin - screenTop) / zoom;
        }
        
        clampTarget();
    }
    
    /**
     * Steps the camera one frame; returns whether it is still moving.
     */
    public boolean tick(double seconds) {
        double k = 1.0 - Math.exp(-EASE_RATE * Math.max(0, Math.min(0.25, seconds)));
        zoom += (targetZoom - zoom) * k;
        if (Math.abs(targetZoom - zoom) < 0.002) {
            zoom = targetZoom;
        }
        if (anchored) {
            // The cursor point stays put under the easing scale.
            camX = anchorWorldX - (anchorScreenX - centreX()) / zoom;
            camY = anchorWorldY - (anchorScreenY - centreY()) / zoom;
            if (zoom == targetZoom) {
                anchored = false;
                camX = targetX;
                camY = targetY;
            }
        } else {
            camX += (targetX - camX) * k;
            camY += (targetY - camY) * k;
            if (Math.abs(targetX - camX) < 0.05) {
                camX = targetX;
            }
            if (Math.abs(targetY - camY) < 0.05) {
                camY = targetY;
            }
        }
        return zoom != targetZoom || camX != targetX || camY != targetY;
    }
    
    /**
     * Which bounds edges extend more than a pixel past the clip rectangle, as edge-overflow bits.
     */
    public static int overflow(double boundsLeft, double boundsTop, double boundsRight, double boundsBottom,
                               int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int flags = 0;
        if (boundsLeft < clipLeft - 1.0) {
            flags |= LEFT;
        }
        if (boundsRight > clipRight + 1.0) {
            flags |= RIGHT;
        }
        if (boundsTop < clipTop - 1.0) {
            flags |= UP;
        }
        if (boundsBottom > clipBottom + 1.0) {
            flags |= DOWN;
        }
        return flags;
    }
    
    /** The live overflow of the content bounds against the usable rectangle. */
    public int overflow() {
        if (!hasBounds) {
            return 0;
        }
        return overflow(
                screenX(minX), screenY(minY), screenX(maxX), screenY(maxY),
                viewX, viewY, viewX + viewW - insetRight, viewY + viewH);
    }
}
