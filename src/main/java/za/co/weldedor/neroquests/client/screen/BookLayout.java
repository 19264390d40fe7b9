package za.co.weldedor.neroquests.client.screen;

/**
 * Pure geometry for the Quest Book window: a set of named panel rectangles and every size constant
 * derived from the current window. Having no Minecraft state, it is the testable core of the
 * adaptive layout — the screen only lays out widgets inside these rectangles.
 *
 * <p>All coordinates are in <em>scaled GUI units</em>. A panel narrower than {@code 360} or shorter
 * than {@code 200} units uses the <b>compact</b> metrics; a compact panel narrower than {@code 300}
 * units also reduces the sidebar tabs to icon-only.</p>
 */
public final class BookLayout {
    /** Upper bound on the window panel width, in scaled units. */
    public static final int MAX_WIDTH = 720;
    /** Upper bound on the window panel height, in scaled units. */
    public static final int MAX_HEIGHT = 420;
    /** Margin kept between the panel and the window edge ("safe area"). */
    public static final int MARGIN = 4;

    /** Roomy sidebar tab-column width bounds. */
    public static final int TAB_WIDTH_MIN = 108;
    public static final int TAB_WIDTH_MAX = 132;
    /** Compact tab-column widths: titled, and icon-only. */
    public static final int COMPACT_TAB_WIDTH_TITLED = 96;
    public static final int COMPACT_TAB_WIDTH = 24;
    /** Roomy sidebar tab row height. */
    public static final int TAB_HEIGHT = 26;
    /** Compact sidebar tab row height. */
    public static final int COMPACT_TAB_HEIGHT = 22;
    /** Height of the edit toolbar and the editor tab strip. */
    public static final int ROW = 14;
    /** Gap between a top strip and the area below it. */
    public static final int STRIP_GAP = 2;
    /** Width of the edit-mode toggle button. */
    public static final int TOGGLE_WIDTH = 52;
    /** Roomy edit-mode toggle height, and the compact toggle width. */
    public static final int TOGGLE_HEIGHT = 16;
    public static final int COMPACT_TOGGLE_WIDTH = 36;
    /** Height of the header band (roomy). */
    public static final int HEADER = 30;
    /** Slimmer header band used by compact windows. */
    public static final int COMPACT_HEADER = 18;
    /** Zoom controls shrink with the window instead of consuming the drawing area. */
    public static final int ZOOM_BUTTON = 14;
    public static final int COMPACT_ZOOM_BUTTON = 12;
    /** Step-drawer width range. */
    public static final int DRAWER_MIN = 170;
    public static final int DRAWER_MAX = 260;

    /** Edit-mode authoring control sizes. */
    public static final int TOOL_BUTTON = 16;
    public static final int TOOL_GAP = 2;
    public static final int ADD_QUEST_WIDTH = 52;
    /** Minimum toolbar width. */
    public static final int TOOLBAR_MIN_WIDTH = 142;
    /** Editor tabs share the strip in equal segments, leaving room for the Back button. */
    public static final int EDITOR_TABS = 4;
    public static final int BACK_WIDTH = 20;

    /**
     * One laid-out panel. {@code w}/{@code h} may be zero in a degenerate window; consumers treat a
     * non-positive size as "not drawn" instead of constructing a negative-size widget.
     */
    public record Rect(int x, int y, int w, int h) {
        /** The degenerate zero-size rectangle used for panels that have nothing to draw. */
        public static final Rect EMPTY = new Rect(0, 0, 0, 0);

        public int right() { return x + w; }
        public int bottom() { return y + h; }

        /** Whether the point lies inside the rectangle (right/bottom edges exclusive). */
        public boolean contains(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        /** Whether this rectangle lies entirely within {@code outer}. */
        public boolean within(Rect outer) {
            return x >= outer.x && y >= outer.y && right() <= outer.right() && bottom() <= outer.bottom();
        }

        /** Whether this rectangle overlaps {@code other} with positive area. */
        public boolean overlaps(Rect other) {
            return x < other.right() && other.x < right() && y < other.bottom() && other.y < bottom();
        }

        /** A concrete, centred rectangle inside this host, never wider/taller than the host. */
        public Rect centred(int width, int height) {
            int cw = Math.min(width, w);
            int ch = Math.min(height, h);
            return new Rect(x + (w - cw) / 2, y + (h - ch) / 2, cw, ch);
        }

        /** A local rectangle inset uniformly by {@code by}, clamped never to flip negative. */
        public Rect inset(int by) {
            return new Rect(x + by, y + by, Math.max(0, w - 2 * by), Math.max(0, h - 2 * by));
        }
    }

    /**
     * Every panel plus the scale-tier flags.
     *
     * @param panel    the window background panel
     * @param header   header band: title + edit-mode toggle
     * @param toggle   the edit-mode toggle button
     * @param sidebar  left column housing the tab list and view hint
     * @param tabList  sidebar region holding the navigation tabs
     * @param hint     short view description area, empty when the tabs are icon-only
     * @param content  right region for the active tab's page
     * @param toolbar  edit-mode authoring strip across the top of {@code content}
     * @param canvas   the working area under the toolbar (drawer reserves a column inside it)
     * @param drawer   the right step drawer beside a package editor's canvas
     * @param zoomBar  the row holding the zoom buttons at the canvas corner
     * @param tabs     the editor tab strip across the top of {@code content}
     * @param form     the active editor tab's form area
     * @param compact  whether the window is short/thin enough to use the compact metrics
     * @param iconOnly whether the tab column is reduced to icon-only buttons
     * @param tabRows  how many tab rows fit in {@code tabList}
     * @param tabHeight the row height actually used for tab hit-testing
     */
    public record Layout(Rect panel, Rect header, Rect toggle, Rect sidebar, Rect tabList, Rect hint,
                         Rect content, Rect toolbar, Rect canvas, Rect drawer, Rect zoomBar, Rect tabs,
                         Rect form, boolean compact, boolean iconOnly, int tabRows, int tabHeight) {
        /** Inner padding used between panel edges and content. */
        public int pad() { return compact ? 4 : 8; }
        /** Equal editor-tab width after reserving room for the Back button. */
        public int editorTabWidth() { return Math.max(0, (tabs.w() - BACK_WIDTH - 8) / EDITOR_TABS); }
        /** Centred transient info/confirm/progress body for the active content region. */
        public Rect modal() { return content.centred(220, 70); }
        /** Side length of a square zoom button. */
        public int zoomButton() { return zoomBar.h(); }
        /** Rectangle of the {@code index}th zoom button in {@link #zoomBar}. */
        public Rect zoomButton(int index) {
            int side = zoomBar.h();
            return new Rect(zoomBar.x() + index * (side + TOOL_GAP), zoomBar.y(), side, side);
        }

        /** Rectangle of sidebar tab row {@code row}, for hit-testing. */
        public Rect tabRow(int row) {
            return new Rect(tabList.x(), tabList.y() + row * tabHeight, tabList.w(), tabHeight - 2);
        }
    }

    private BookLayout() {}

    /** Scaled size of a window dimension: how many {@code scale}-pixel units {@code windowPixels} is, rounded up. */
    public static int scaled(int windowPixels, int scale) {
        int whole = windowPixels / scale;
        return windowPixels % scale == 0 ? whole : whole + 1;
    }

    /**
     * Lays out the panels for a window {@code screenW}x{@code screenH} scaled units. The panel is
     * capped at the Quest Book maxima, inset by {@link #MARGIN} from the window, and centred. Below
     * {@code 360}x{@code 200}, {@link Layout#compact()} selects the compact metrics. When
     * {@code edit} is set, a toolbar strip is reserved above the canvas.
     */
    public static Layout compute(int screenW, int screenH, boolean edit) {
        int panelW = Math.max(0, Math.min(MAX_WIDTH, screenW - MARGIN * 2));
        int panelH = Math.max(0, Math.min(MAX_HEIGHT, screenH - MARGIN * 2));
        int left = (screenW - panelW) / 2;
        int top = (screenH - panelH) / 2;
        boolean compact = panelW < 360 || panelH < 200;
        boolean iconOnly = compact && panelW < 300;
        int header = compact ? COMPACT_HEADER : HEADER;
        int pad = compact ? 4 : 8;
        int gap = compact ? 4 : 6;
        // Roomy hosts scale the tab column with the panel; compact hosts use a fixed width.
        int tabWidth = iconOnly ? COMPACT_TAB_WIDTH
                : compact ? COMPACT_TAB_WIDTH_TITLED : Math.max(TAB_WIDTH_MIN, Math.min(TAB_WIDTH_MAX, panelW / 5));
        int tabHeight = compact ? COMPACT_TAB_HEIGHT : TAB_HEIGHT;
        Rect panel = new Rect(left, top, panelW, panelH);
        Rect headerRect = new Rect(left, top, panelW, header);

        int toggleW = compact ? COMPACT_TOGGLE_WIDTH : TOGGLE_WIDTH;
        int toggleH = compact ? 14 : TOGGLE_HEIGHT;
        Rect toggle = new Rect(left + panelW - pad - toggleW, top + (header - toggleH) / 2,
                toggleW, toggleH);

        int bodyTop = top + header + (compact ? STRIP_GAP : 4);
        int bodyH = Math.max(0, top + panelH - pad - bodyTop);

        Rect sidebar = new Rect(left + pad, bodyTop, tabWidth, bodyH);
        // The hint sits at the bottom of the sidebar and is dropped entirely for icon-only tabs.
        int hintH = iconOnly ? 0 : compact ? 10 : 20;
        Rect hint = hintH == 0 ? Rect.EMPTY
                : new Rect(sidebar.x(), sidebar.bottom() - hintH, sidebar.w(), hintH);
        Rect tabList = new Rect(sidebar.x(), sidebar.y(), sidebar.w(),
                Math.max(0, sidebar.h() - (hintH == 0 ? 0 : hintH + 4)));

        int contentX = sidebar.right() + gap;
        Rect content = new Rect(contentX, bodyTop, Math.max(0, left + panelW - pad - contentX), bodyH);
        Rect toolbar = Rect.EMPTY;
        Rect canvas = content;
        if (edit) {
            toolbar = new Rect(content.x(), content.y(), content.w(), ROW);
            canvas = new Rect(content.x(), content.y() + ROW + STRIP_GAP, content.w(),
                    Math.max(0, content.h() - ROW - STRIP_GAP));
        }

        // Compact: the drawer covers the whole canvas; otherwise a clamped column at its right edge.
        int drawerW = compact ? canvas.w()
                : Math.min(canvas.w(), Math.max(DRAWER_MIN, Math.min(DRAWER_MAX, canvas.w() * 9 / 20)));
        Rect drawer = new Rect(canvas.right() - drawerW, canvas.y(), drawerW, canvas.h());
        int zoom = compact ? COMPACT_ZOOM_BUTTON : ZOOM_BUTTON;
        int zoomW = (zoom * 3) + 4;
        Rect zoomBar = new Rect(canvas.right() - 4 - zoomW, canvas.bottom() - 4 - zoom, zoomW, zoom);

        Rect tabs = new Rect(content.x(), content.y(), content.w(), ROW);
        Rect form = new Rect(content.x(), content.y() + ROW + STRIP_GAP, content.w(),
                Math.max(0, content.h() - ROW - STRIP_GAP));

        // At least one row, even when the list is shorter than a row.
        int tabRows = Math.max(1, tabList.h() / tabHeight);
        return new Layout(panel, headerRect, toggle, sidebar, tabList, hint, content, toolbar, canvas,
                drawer, zoomBar, tabs, form, compact, iconOnly, tabRows, tabHeight);
    }
}
