/*
 * Renders and drives the quest book: a sidebar of chapters with completion counts, a pannable and
 * zoomable graph of the selected chapter's quests, a detail drawer that slides in, and editor
 * affordances while edit mode is on. Each tick compares the definition and progress generation
 * counters with the last values seen, then refreshes the chapter list and marks the cached graph
 * dirty; a changed structure signature also rebuilds the widgets. Each frame first rebuilds the
 * graph if needed and eases the view and drawer by real elapsed time, then paints back to front:
 * panel, header, tabs, graph or editor panel, drawer, overlay, widgets, toast and tooltip. A mouse
 * press records a gesture kind that the release turns into a node move, a new prerequisite, a
 * quest selection or a tab change, with the BookEditor doing the edits.
 */
package za.co.weldedor.neroquests.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import za.co.weldedor.nerolandcore.progression.ClientGates;
import za.co.weldedor.neroquests.client.ClientEditor;
import za.co.weldedor.neroquests.client.ClientQuestDefinitions;
import za.co.weldedor.neroquests.client.ClientQuestProgress;
import za.co.weldedor.neroquests.client.QuestBookKeys;
import za.co.weldedor.neroquests.custom.CustomLimits;
import za.co.weldedor.neroquests.custom.EditGate;
import za.co.weldedor.neroquests.data.QuestProgress;
import za.co.weldedor.neroquests.platform.Services;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.QuestStates;
import za.co.weldedor.neroquests.quest.QuestText;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.reward.CurrencyReward;
import za.co.weldedor.neroquests.quest.reward.LootTableReward;
import za.co.weldedor.neroquests.quest.reward.XpReward;

/**
 * The player's quest book: chapter tabs, a pannable and zoomable quest graph with a
 * detail drawer, and the in-game editor while edit mode is on.
 *
 * <p>Layout and graph data live in {@link BookLayout} and {@link ChapterGraph}, drawing
 * helpers in {@link BookPaint}, {@link BookGfx} and {@link Glyphs}, and the editor
 * overlays in {@link BookEditor}; this class carries the behaviour.
 */
public class QuestBookScreen extends Screen {

    // ---- palette ----
    static final int PANEL = 0xFF0D1322;
    static final int PANEL_EDGE = 0xFF26344F; // 1px frame
    static final int TROUGH = 0xFF090E19;
    static final int INK = 0xFF04070D;
    static final int TITLE = 0xFFE6F2FF;
    static final int SUBTLE = 0xFF93A4BF;
    static final int WARN = 0xFFFF8A5C;

    /**
     * Node-state colours, also used for progress bars, chips, line tints and the drawer's edge
     * stripe; colourOf maps each NodeState to one of them.
     */
    static final int COLOUR_AVAILABLE = 0xFFA083FF;
    static final int COLOUR_COMPLETED = 0xFF5BD69A;
    static final int COLOUR_IN_PROGRESS = 0xFFFFB74D;
    static final int COLOUR_LOCKED = 0xFF6E7B93;

    /**
     * Translation-key prefix. Keys are built as G plus a suffix, so G + "title" names the screen
     * and G + "progress_short" formats the done/total counts.
     */
    private static final String G = "gui.neroquests.quest_book.";
    /**
     * showToast sets the expiry to the current wall-clock time plus this many milliseconds, and
     * drawToast drops the toast once the clock passes that time.
     */
    private static final long TOAST_MS = 4_000L;
    /**
     * tick recounts chapter stats on every tick number divisible by this, even when the progress
     * generation has not changed; with 10 that is ticks 10, 20, 30 and so on.
     */
    private static final int REFRESH_TICKS = 10;
    /**
     * Multiplied by the frame's elapsed seconds in updateMotion, so at 60 frames a second a held
     * key moves the view by about 5.3 px per frame whatever the frame rate.
     */
    private static final double KEY_PAN_SPEED = 320.0; // screen px / second
    // Zoom a chapter is opened at, at most.
    private static final double READABLE_ZOOM = 0.75;

    // ---- starfield backdrop ----
    private static final int STAR_TILE = 512;
    /**
     * Flat array of 96 triples, so 288 ints: x and y in 0..511 (one STAR_TILE) and brightness in
     * 0..99. It is built once, so the sky is the same on every opening.
     */
    private static final int[] STARS = makeStars(96);

    /** Visual state of a node. */
    enum NodeState { COMPLETED, IN_PROGRESS, AVAILABLE, LOCKED }

    /**
     * Gesture begun by the last press. PAN moves the view, NODE moves a custom quest to a new
     * cell, LINK draws a prerequisite from a node's handle, and LOCKED grabs a node that can't
     * move, which only shows a toast explaining why.
     */
    private enum Drag { NONE, PAN, NODE, LINK, LOCKED }

    /** Per-chapter completion, computed once per refresh and shown in the tab list. */
    private record ChapterStats(int done, int total, Component label) {
        /**
         * A chapter with no visible quests yields 0 instead of dividing by zero, so its bar draws
         * empty rather than NaN-wide.
         */
        float fraction() { return total == 0 ? 0f : (float) done / total; }
    }

    /**
     * Chapters in display order, rebuilt in full by refreshChapters; selectedChapter and tabScroll
     * both index into this list.
     */
    private final List<Chapter> chapters = new ArrayList<>();
    /**
     * Keyed by chapter id, cleared and refilled together with chapters, so it holds an entry only
     * for listed chapters.
     */
    private final Map<Identifier, ChapterStats> stats = new HashMap<>();
    /** Icon stacks per item id, so nodes don't rebuild them every frame. */
    private final Map<Identifier, ItemStack> iconCache = new HashMap<>();
    /**
     * The editor gets a back-reference to this screen and works through the package-private
     * methods below (add, rebuild, selectQuest, showToast and others).
     */
    private final BookEditor editor = new BookEditor(this);

    /**
     * Camera state: viewport, right inset, zoom, bounds and easing. Each world-to-screen and
     * screen-to-world conversion for nodes, routes, grid and drop cells goes through it.
     */
    private final GraphView view = new GraphView();

    // Recomputed from the window size on every init.
    BookLayout.Layout layout = BookLayout.compute(0, 0, false);

    /**
     * Index into chapters. refreshChapters resets it to 0 and searches again by id, so after the
     * list reorders it can point at a different position for the same chapter.
     */
    private int selectedChapter;
    /** Re-selection target that survives list churn (sync arriving, edits, etc). */
    private Identifier selectedChapterId;
    /**
     * Index of the first chapter row shown; kept within 0..max(0, chapters.size() - tabRows).
     */
    private int tabScroll; // chapter-list row scroll

    // Graph + view state.
    Identifier selectedQuest; // which quest the details panel is showing
    /**
     * Cached build for the current chapter. Besides world positions it holds per-node screen
     * positions and screen routes, which layoutNodes rewrites every frame.
     */
    private ChapterGraph graph;
    /**
     * Forces ensureGraph to rebuild on the next frame; set by ticks, chapter selection, edit-mode
     * toggles and definition syncs.
     */
    private boolean graphDirty = true;
    /**
     * Hash of pendingMoves at the last build; a different value on a later frame means local moves
     * changed and the graph is rebuilt with them.
     */
    private int graphPendingHash;
    /**
     * Progress generation the graph was built against. Node states are stored in the graph, so a
     * new generation must force a rebuild or stale states would be drawn.
     */
    private int graphProgressGeneration = -1;
    /**
     * The view is re-fitted when either the chapter id or the canvas rect differs from these, e.g.
     * after a window resize recomputes the layout.
     */
    private Identifier fittedChapter; // chapter and canvas the view was last fitted to
    private BookLayout.Rect fittedCanvas;
    private Identifier revealQuest; // ensure this id is in view on the next frame, then clear

    // Hover state.
    private int hoverIndex = -1;
    private int hoverLine = -1; // editor: prerequisite edge under the cursor
    /**
     * Drawer scroll offset in pixels; drawDrawer caps it at the measured content height minus the
     * visible height after each draw.
     */
    private int detailScroll;
    /**
     * Content height returned by the last drawDetail call. mouseScrolled uses it to bound
     * detailScroll, so it reflects the previous frame's layout.
     */
    private int detailHeight;

    // Drawer state, eased with real frame time.
    private Identifier drawerQuest;   // kept while the slide-out animates
    /**
     * Moved by seven units per second in updateMotion, so a full slide takes about 0.14 s; easeOut
     * shapes the drawer's position from it.
     */
    private float drawerProgress;     // 0..1
    /**
     * Zero until the first frame, which is then treated as zero elapsed seconds so nothing jumps
     * on opening.
     */
    private long lastFrameNanos;
    /**
     * Set by key panning, mouse panning, zooming and the zoom buttons; once true, the pan hint
     * under the map is no longer drawn.
     */
    private boolean interacted;       // dismiss the pan hint once the player explores

    // Held keys that pan the view.
    private boolean panLeft, panRight, panUp, panDown;

    // Mouse gestures.
    private double pressX, pressY;
    /**
     * Reset to NONE at the start of every press and on every release, so a gesture never outlives
     * the button that began it.
     */
    private Drag drag = Drag.NONE;
    /**
     * Becomes true once the cursor has moved more than 3 px from the press on either axis; a
     * release while still false is treated as a click.
     */
    private boolean dragged;
    /**
     * Quest the NODE, LINK or LOCKED gesture started on; stays null for PAN and NONE.
     */
    private Identifier dragQuest;
    /** Cursor's grip on a node being dragged: grabbing anywhere must not lurch the node. */
    private int dragGrabX, dragGrabY;
    /** Optimistic local moves, not yet echoed by a sync. */
    final Map<Identifier, int[]> pendingMoves = new HashMap<>();
    /** Authoring mode. */
    boolean editMode;

    /**
     * True between init and removed; rebuildIfOpen skips rebuilding while it is false.
     */
    private boolean open;
    /**
     * Generations last seen by tick or init; any difference on a later tick counts as new data.
     */
    private int seenGeneration = -1;
    private int seenProgress = -1;
    /**
     * Tick counter for the REFRESH_TICKS cadence.
     */
    private int ticks;
    /**
     * Signature list from structureSignature at the last check. definitionsChanged compares a
     * fresh one with equals to decide whether the widgets built from it are stale.
     */
    private Object structure;

    // Transient notice at the bottom of the book.
    private Component toast;
    /**
     * Wall-clock millisecond time after which the toast is dropped.
     */
    private long toastUntil;
    /**
     * Sidebar hint text wrapped to the hint width; it is re-wrapped only when hintWidth changes,
     * and the starting -1 forces the first wrap.
     */
    private List<FormattedCharSequence> hintLines = List.of();
    private int hintWidth = -1;

    public QuestBookScreen() {
        super(Component.translatable(G + "title"));
    }

    /** Opens the quest book. */
    public static void open() {
        // Does nothing when no client instance is available.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.setScreenAndShow(new QuestBookScreen());
        }
    }

    /**
     * Screen calls this when the screen is shown and again from rebuildWidgets, so everything here
     * must be repeatable. The layout depends on editMode, which is why toggling edit mode
     * rebuilds. Storing both generations and the signature here stops the next tick from treating
     * the data just drawn as a change.
     */
    @Override
    protected void init() {
        super.init();
        this.open = true;
        this.layout = BookLayout.compute(this.width, this.height, this.editMode);
        refreshChapters();
        this.seenGeneration = ClientQuestDefinitions.generation();
        this.seenProgress = ClientQuestProgress.generation();
        this.structure = structureSignature();

        // Only authors get the edit toggle; it is inactive while an overlay is open.
        if (ClientQuestDefinitions.canAuthor()) {
            BookLayout.Rect toggle = this.layout.toggle();
            BookButton edit = addRenderableWidget(BookButton.create(
                    Component.translatable(this.editMode
                            ? "gui.neroquests.editor.toggle.done"
                            : "gui.neroquests.editor.toggle.edit"),
                    Component.translatable(this.editMode
                            ? "gui.neroquests.editor.toggle.done.tooltip"
                            : "gui.neroquests.editor.toggle.edit.tooltip"),
                    toggle.x(), toggle.y(), toggle.w(), toggle.h(),
                    this::toggleEditMode));
            // The active flag is read only here, so a change to the overlay state shows on the
            // toggle after the next rebuild.
            edit.active = !this.editor.overlayOpen();
        }

        // The editor adds its own widgets after the toggle, and only while editing.
        if (this.editMode) {
            this.editor.init();
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the book.
        return false;
    }

    // ---- package surface for BookEditor ----

    Font font() {
        return this.font;
    }

    Minecraft minecraft() {
        return this.minecraft;
    }

    <T extends AbstractWidget> T add(T widget) {
        return addRenderableWidget(widget);
    }

    void rebuild() {
        rebuildWidgets();
    }

    /**
     * Lets the editor request a rebuild without re-running init on a screen that has already been
     * removed.
     */
    void rebuildIfOpen() {
        if (this.open) {
            rebuildWidgets();
        }
    }

    /**
     * Pan flags are cleared here because key releases after removal no longer reach this screen;
     * otherwise a key held while closing would keep panning if the same instance were shown again.
     */
    @Override
    public void removed() {
        super.removed();
        this.open = false;
        releasePanKeys();
    }

    void focus(AbstractWidget widget) {
        setInitialFocus(widget);
    }

    /**
     * Returns null when the list is empty or the index is out of range; callers treat null as "no
     * chapter".
     */
    Chapter currentChapter() {
        if (this.selectedChapter >= 0 && this.selectedChapter < this.chapters.size()) {
            return this.chapters.get(this.selectedChapter);
        }
        return null;
    }

    List<Chapter> chapters() {
        return this.chapters;
    }

    /**
     * The id is stored before the refresh so refreshChapters finds the chapter by id, not by its
     * old index. Callers rebuild the widgets afterwards.
     */
    void selectChapter(Identifier id) {
        this.selectedChapterId = id;
        refreshChapters();
        this.selectedQuest = null;        // a quest id from another chapter is meaningless here
        this.drawerQuest = null;
        this.drawerProgress = 0f;
        this.detailScroll = 0;
        this.graphDirty = true;
    }

    void selectQuest(Identifier id) {
        this.selectedQuest = id;
        this.detailScroll = 0;
        // The drawer and the reveal are set only when the drawer will show this quest; when the
        // quest editor takes it instead (edit mode and a custom quest), the drawer fields are left
        // alone.
        if (id != null && !questPanelOpen()) {
            this.drawerQuest = id;
            this.revealQuest = id;
        }
    }

    /**
     * A new message replaces any current toast and restarts its four-second window.
     */
    void showToast(Component message) {
        this.toast = message;
        this.toastUntil = System.currentTimeMillis() + TOAST_MS;
    }

    /**
     * Three checks run each tick, in this order: a toast queued by the client editor, a change in
     * quest definitions, and then a change in progress or the periodic recount.
     */
    @Override
    public void tick() {
        super.tick();
        Component queued = ClientEditor.pollToast();
        if (queued != null) {
            showToast(queued);
        }
        // A definition change goes through definitionsChanged, which can leave edit mode and
        // rebuild widgets before the progress check below runs.
        int generation = ClientQuestDefinitions.generation();
        if (generation != this.seenGeneration) {
            this.seenGeneration = generation;
            definitionsChanged();
        }
        int progress = ClientQuestProgress.generation();
        this.ticks++;
        // Either condition refreshes: a new progress generation, or every tenth tick even without
        // one. The counts and the graph are then recomputed from current data.
        if (progress != this.seenProgress || this.ticks % REFRESH_TICKS == 0) {
            this.seenProgress = progress;
            // Recount chapter totals so the tab bars follow progress.
            refreshChapters();
            this.graphDirty = true;
        }
    }

    /**
     * Runs once per new definition generation. Local state that the sync replaces is dropped
     * first, then edit mode is re-checked, then the chapter list and the selection are reconciled,
     * and widgets are rebuilt only if something they display changed.
     */
    private void definitionsChanged() {
        this.pendingMoves.clear(); // the server's positions have arrived; local overrides are moot
        this.iconCache.clear();    // quests may have changed their icons
        this.graphDirty = true;
        boolean rebuild = false;
        // Leave edit mode if authoring rights were revoked by the sync.
        if (this.editMode && !EditGate.editModeAfterSync(this.editMode, ClientQuestDefinitions.canAuthor())) {
            // Reached only while editing and when EditGate, given the current flag and the synced
            // authoring right, says edit mode must end; the editor is reset and the player told
            // why.
            this.editMode = false;
            this.editor.reset();
            showToast(Component.translatable("gui.neroquests.editor.revoked"));
            rebuild = true;
        }
        // Run after the edit-mode check, so when edit mode was just turned off, chapters with no
        // visible quests drop out of the list.
        refreshChapters();
        // A selected quest that vanished from the definitions is cleared, unless the editor
        // reports it is waiting for that id, in which case the selection is kept until the quest
        // arrives.
        if (this.selectedQuest != null
                && ClientQuestDefinitions.quest(this.selectedQuest).isEmpty()
                && !this.editor.awaiting(this.selectedQuest)) {
            this.selectedQuest = null;
            rebuild = true;
        }
        // Rebuilding only on a changed signature means an ordinary progress or position sync
        // leaves focused text fields and their contents alone.
        Object signature = structureSignature();
        if (rebuild || !Objects.equals(signature, this.structure)) {
            this.structure = signature;
            rebuildWidgets();
        }
    }

    /**
     * A List compares element by element with equals, so the signature changes when the authoring
     * right, any chapter id or title, their order, the selected quest, its sidecar JSON text or
     * the editor info text changes.
     */
    private Object structureSignature() {
        List<Object> parts = new ArrayList<>();
        parts.add(ClientQuestDefinitions.canAuthor());
        for (Chapter chapter : this.chapters) {
            parts.add(chapter.id());
            parts.add(chapter.title());
        }
        if (this.selectedQuest != null) {
            parts.add(ClientQuestDefinitions.quest(this.selectedQuest).orElse(null));
            parts.add(ClientQuestDefinitions.customExtra(this.selectedQuest).toString());
        }
        parts.add(ClientQuestDefinitions.editorInfo().toString());
        return parts;
    }

    /**
     * Rebuilds chapters and stats from the client definitions, sorts them, and re-finds the
     * selected chapter by id, falling back to the first row.
     */
    private void refreshChapters() {
        Chapter before = currentChapter();
        // selectedChapterId wins over the current index, so a chapter chosen by id stays selected
        // even if the rebuilt list puts it elsewhere.
        Identifier keep = this.selectedChapterId != null
                ? this.selectedChapterId
                : (before == null ? null : before.id());
        this.chapters.clear();
        this.stats.clear();
        List<Chapter> listed = new ArrayList<>();
        for (Chapter chapter : ClientQuestDefinitions.allChapters()) {
            int total = 0;
            int done = 0;
            // Counting goes through visibleQuest, so quests behind a closed gate count towards
            // neither done nor total: a chapter with four entries, one gated shut and two
            // complete, shows 2 / 3.
            for (Chapter.Entry entry : chapter.quests()) {
                Quest quest = visibleQuest(entry.quest());
                if (quest == null) {
                    continue;
                }
                total++;
                if (ClientQuestProgress.progress(quest).isComplete()) {
                    done++;
                }
            }
            // A chapter with nothing visible is only worth listing while authoring.
            if (total == 0 && !this.editMode) {
                continue;
            }
            this.stats.put(chapter.id(), new ChapterStats(done, total,
                    Component.translatable(G + "progress_short", done, total)));
            listed.add(chapter);
        }
        // ChapterOrder sorts on each chapter's id, source and sidecar order value.
        this.chapters.addAll(ChapterOrder.sort(listed,
                chapter -> new ChapterOrder.Row(chapter.id(), chapter.source(), order(chapter))));
        this.selectedChapter = 0;
        boolean found = false;
        if (keep != null) {
            // The scan does not stop at a match, so if an id appears twice the later position is
            // selected.
            for (int i = 0; i < this.chapters.size(); i++) {
                if (this.chapters.get(i).id().equals(keep)) {
                    this.selectedChapter = i;
                    found = true;
                }
            }
        }
        // Keep following a chapter the editor is still waiting on, even before it is listed.
        if (found || keep == null || !this.editor.awaiting(keep)) {
            // Reached when the kept id was found, when there was none, or when the editor is not
            // waiting on it. Otherwise selectedChapterId keeps naming the awaited chapter while
            // the index falls back to 0, and a later refresh selects that chapter once it is
            // listed.
            Chapter now = currentChapter();
            this.selectedChapterId = now == null ? null : now.id();
        }
        // Example: 12 chapters with 8 visible rows allow scrolls 0..4; if the list shrinks to 5
        // chapters the scroll clamps to 0.
        int max = Math.max(0, this.chapters.size() - this.layout.tabRows());
        this.tabScroll = Mth.clamp(this.tabScroll, 0, max);
    }

    /**
     * Null or unlisted chapters get a 0 / 0 placeholder with an empty label, which fraction turns
     * into an empty bar.
     */
    private ChapterStats statsOf(Chapter chapter) {
        ChapterStats stats = chapter == null ? null : this.stats.get(chapter.id());
        return stats == null ? new ChapterStats(0, 0, Component.empty()) : stats;
    }

    /** Typed read of the editor sidecar's order field, with the safe default. */
    static int order(Chapter chapter) {
        // A missing field reads as 0. A value that getAsInt can't read throws, and that is caught
        // and also becomes 0, as is any runtime failure from customExtra.
        try {
            JsonElement value =
                    ClientQuestDefinitions.customExtra(chapter.id()).get("order");
            return value == null ? 0 : value.getAsInt();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /**
     * Leaving edit mode needs no check; entering it needs authoring rights.
     */
    private void toggleEditMode() {
        if (!this.editMode && !ClientQuestDefinitions.canAuthor()) {
            return; // the button is only here for authors
        }
        this.editMode = !this.editMode;
        // Editor state, unsynced local moves and any gesture in progress are dropped both on
        // entering and on leaving edit mode.
        this.editor.reset();
        this.pendingMoves.clear();
        this.drag = Drag.NONE;
        // In edit mode the selection opens the quest editor, which only takes custom quests, so a
        // non-custom selection is cleared rather than shown in the drawer.
        if (this.editMode && this.selectedQuest != null
                && QuestSource.of(this.selectedQuest) != QuestSource.CUSTOM) {
            this.selectedQuest = null; // only custom quests open in the editor
        }
        if (this.selectedQuest == null) {
            this.drawerQuest = null;
            this.drawerProgress = 0f;
        }
        this.graphDirty = true;
        refreshChapters(); // empty chapters are listed only in edit mode
        // Layout depends on editMode, so the widgets and the layout are rebuilt.
        rebuildWidgets();
    }

    /** The quest editor replaces the details panel when a custom quest is open in it. */
    boolean questPanelOpen() {
        // When this is true the editor's quest panel takes the whole content area and the graph
        // and drawer are not drawn.
        return this.editMode
                && this.selectedQuest != null
                && QuestSource.of(this.selectedQuest) == QuestSource.CUSTOM;
    }

    /**
     * With a quest selected, exactly one of the drawer and the quest editor claims it: the drawer
     * whenever questPanelOpen is false.
     */
    private boolean drawerOpen() {
        return this.selectedQuest != null && !questPanelOpen();
    }

    /**
     * Only the selection is cleared; updateMotion then slides drawerProgress down and drops
     * drawerQuest once it reaches 0, so the card animates out.
     */
    private void closeDrawer() {
        this.selectedQuest = null;
        this.detailScroll = 0;
        rebuildWidgets();
    }

    /**
     * The cache is emptied in definitionsChanged, so a quest's changed icon is picked up after a
     * sync.
     */
    ItemStack icon(Identifier id) {
        return this.iconCache.computeIfAbsent(id, QuestBookText::icon);
    }

    // ---- graph build, view fitting, easing ----

    private void ensureGraph() {
        // Runs at the start of every frame. The viewport and drawer inset are set before any
        // rebuild or fit, because fitting and revealing depend on them.
        BookLayout.Rect canvas = this.layout.canvas();
        this.view.setViewport(canvas.x(), canvas.y(), canvas.w(), canvas.h());
        boolean drawer = drawerOpen();
        // In compact mode the drawer does not narrow the view.
        this.view.setInsetRight(drawer && !this.layout.compact() ? this.layout.drawer().w() : 0);

        Chapter chapter = currentChapter();
        if (chapter == null) {
            this.graph = null;
            this.view.clearBounds();
            return;
        }
        // int[] values hash by identity, so putting a fresh array for a quest changes this value
        // even if the coordinates are the same, which forces a rebuild; adding the size separates
        // maps whose entry hashes happen to sum the same.
        int pendingHash = this.pendingMoves.hashCode() * 31 + this.pendingMoves.size();
        int progress = ClientQuestProgress.generation();
        // Rebuild on a new chapter, pending moves or progress: node states are cached in the graph.
        if (this.graph == null || this.graph.chapter != chapter || this.graphDirty
                || pendingHash != this.graphPendingHash
                || progress != this.graphProgressGeneration) {
            // graph.chapter is compared by reference above, so a newly synced Chapter object with
            // the same id also triggers this rebuild.
            this.graph = ChapterGraph.build(chapter, this.pendingMoves);
            this.graphDirty = false;
            this.graphPendingHash = pendingHash;
            this.graphProgressGeneration = progress;
            // With no nodes the view gets no bounds; otherwise bounds span the graph, with
            // EDIT_SLACK added in edit mode so there is empty room to grab and pan around the
            // nodes.
            if (this.graph.count == 0) {
                this.view.clearBounds();
            } else {
                // Authors get slack around the graph so it can be grabbed and panned.
                this.view.setBounds(this.graph.minX, this.graph.minY, this.graph.maxX, this.graph.maxY,
                        this.editMode ? GraphGeometry.EDIT_SLACK : 0.0);
            }
        }
        // Fit once per chapter and canvas size, at no more than the readable zoom.
        if (!chapter.id().equals(this.fittedChapter) || !canvas.equals(this.fittedCanvas)) {
            // The fit happens once per chapter and canvas size, so a rebuild from progress or
            // pending moves keeps the player's pan and zoom.
            this.fittedChapter = chapter.id();
            this.fittedCanvas = canvas;
            this.view.fit(true, READABLE_ZOOM);
        }
        // Bring a newly opened quest into view.
        if (this.revealQuest != null) {
            // The box starts 4 world units above and left of the node's corner and spans 34 by 34,
            // with 6 passed as the last argument.
            int index = this.graph.indexOf(this.revealQuest);
            if (index >= 0) {
                this.view.ensureVisible(this.graph.worldX[index] - 4, this.graph.worldY[index] - 4,
                        34.0, 34.0, 6);
            }
            // Cleared even when the quest is not in this graph, so a reveal is tried on one frame
            // only.
            this.revealQuest = null;
        }
    }

    /**
     * Called once per frame with real elapsed seconds: applies key panning, advances the view's
     * easing, and moves the drawer's slide towards open or closed.
     */
    private void updateMotion(double seconds) {
        if (this.panLeft || this.panRight || this.panUp || this.panDown) {
            // No key panning while typing, in an overlay or in the quest editor.
            if (!typing() && !this.editor.overlayOpen() && !questPanelOpen()) {
                double step = KEY_PAN_SPEED * seconds;
                // Opposite keys cancel: left held alone for 0.016 s gives panBy(5.12, 0), and left
                // and right together give 0.
                this.view.panBy(((this.panLeft ? 1 : 0) - (this.panRight ? 1 : 0)) * step,
                        ((this.panUp ? 1 : 0) - (this.panDown ? 1 : 0)) * step, false);
                this.interacted = true;
            } else {
                // Flags are cleared rather than ignored, so once typing or an overlay ends the
                // view does not start panning from a key pressed earlier.
                releasePanKeys();
            }
        }
        // Runs every frame even without input, so zoom and fit animations keep easing.
        this.view.tick(seconds);

        boolean wanted = drawerOpen();
        if (wanted) {
            this.drawerQuest = this.selectedQuest; // follow the selection while open
        }
        float speed = (float) seconds * 7.0f;
        // Example: at 60 frames a second each frame adds about 0.117, so the drawer goes from shut
        // to open in about nine frames.
        this.drawerProgress = Mth.clamp(this.drawerProgress + (wanted ? speed : -speed), 0f, 1f);
        // drawerQuest is kept while the card slides out and cleared only when it is fully closed,
        // so the closing card still has content to draw.
        if (!wanted && this.drawerProgress <= 0f) {
            this.drawerQuest = null;
        }
    }

    private void releasePanKeys() {
        this.panLeft = false;
        this.panRight = false;
        this.panUp = false;
        this.panDown = false;
    }

    // ---- rendering ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Elapsed time is measured from the system clock here instead of partialTick, so drawer
        // easing and key panning run at the same speed at any frame rate.
        long now = System.nanoTime();
        double seconds = this.lastFrameNanos == 0L ? 0.0 : (now - this.lastFrameNanos) / 1_000_000_000.0;
        this.lastFrameNanos = now;

        // ensureGraph comes first because it sets the viewport, inset and bounds that the panning
        // and easing in updateMotion work against.
        ensureGraph();
        updateMotion(seconds);

        // A dark wash over the whole screen; the book itself is an inset panel.
        graphics.fillGradient(0, 0, this.width, this.height, 0xC0040812, 0xE0020409);

        // With an editor overlay open, hovers, tab tooltips and the graph's pointer are suppressed
        // and the overlay is drawn on a higher stratum.
        boolean modal = this.editor.overlayOpen();
        drawPanel(graphics);
        drawHeader(graphics);
        Component tabTip = drawTabs(graphics, mouseX, mouseY, modal);
        // The empty-book message replaces everything only in play mode; in edit mode an empty list
        // still shows the canvas, where drawGraph says there are no chapters.
        if (this.chapters.isEmpty() && !this.editMode) {
            drawEmptyBook(graphics);
        } else if (questPanelOpen()) {
            this.editor.drawQuestPanel(graphics, mouseX, mouseY);
        } else {
            if (this.editMode && this.selectedQuest == null) {
                this.editor.drawToolbar(graphics);
            }
            drawGraph(graphics, mouseX, mouseY, modal);
            drawDrawer(graphics, mouseX, mouseY, modal);
        }
        // The overlay is drawn after the graph and drawer but before the widgets, on a new stratum
        // so it layers above what came before.
        if (modal) {
            BookGfx.nextStratum(graphics);
            this.editor.drawOverlay(graphics, mouseX, mouseY);
        }

        super.extractRenderState(graphics, mouseX, mouseY, partialTick); // vanilla widgets (editor toggle)

        // Editor decorations that must sit above the widgets.
        if (!modal) {
            // Skipped while an overlay is open, so editor decorations don't show above the modal.
            this.editor.drawAfterWidgets(graphics, mouseX, mouseY);
        }
        // The toast is drawn after the widgets and editor decorations, with only the tab tooltip
        // above it.
        drawToast(graphics);
        // Drawn last so nothing paints over it.
        if (tabTip != null && !modal) {
            BookGfx.tooltip(this, graphics, this.font, this.font.split(tabTip, 200), mouseX, mouseY);
        }
    }

    /** Cornered frame for an inset panel. */
    static void frame(GuiGraphicsExtractor g, BookLayout.Rect r) {
        BookPaint.frame(g, r.x(), r.y(), r.w(), r.h());
    }

    /**
     * Layers back to front, each fill painting over the last: a translucent shadow reaching 3 px
     * out at the sides and 4 px below, a 1 px edge, the body gradient, the header wash, a top
     * highlight, the header divider and the corner trim.
     */
    private void drawPanel(GuiGraphicsExtractor graphics) {
        BookLayout.Rect p = this.layout.panel();
        BookLayout.Rect header = this.layout.header();
        // The shadow extends further below than above (4 px against 2 px), so it reads as cast
        // downwards.
        graphics.fill(p.x() - 3, p.y() - 2, p.right() + 3, p.bottom() + 4, 0x66000000);
        graphics.fill(p.x() - 1, p.y() - 1, p.right() + 1, p.bottom() + 1, PANEL_EDGE);
        graphics.fillGradient(p.x(), p.y(), p.right(), p.bottom(), 0xFF101828, 0xFF090E1A);
        // A faint teal wash over the header.
        graphics.fillGradient(p.x(), p.y(), p.right(), header.bottom(),
                BookPaint.alpha(BookPaint.CYAN, 20), BookPaint.alpha(BookPaint.CYAN, 0));
        graphics.fill(p.x(), p.y(), p.right(), p.y() + 1, BookPaint.alpha(0xFFFFFF, 38));
        graphics.fill(p.x() + 1, header.bottom(), p.right() - 1, header.bottom() + 1, PANEL_EDGE);
        // Corner trim.
        BookPaint.corners(graphics, p.x() - 1, p.y() - 1, p.w() + 2, p.h() + 2, 7,
                BookPaint.alpha(BookPaint.CYAN, 192));
    }

    /**
     * Draws the chapter icon, title, book name and progress in the header; compact layouts put
     * name and count on one row with a hairline progress bar instead.
     */
    private void drawHeader(GuiGraphicsExtractor graphics) {
        BookLayout.Rect p = this.layout.panel();
        BookLayout.Rect header = this.layout.header();
        int left = p.x() + this.layout.pad() + 2;
        // Authors have the edit toggle at the header's right, so text stops 8 px before it.
        int right = ClientQuestDefinitions.canAuthor()
                ? this.layout.toggle().x() - 8
                : p.right() - this.layout.pad() - 2;
        Chapter chapter = currentChapter();
        ChapterStats stats = statsOf(chapter);
        Component book = this.editMode ? Component.translatable("gui.neroquests.editor.title") : this.title;
        Component name = chapter == null ? book : QuestText.title(chapter);

        // Compact mode returns early, so the icon, second line and accent rule below are drawn
        // only in the full header.
        if (this.layout.compact()) {
            // Compact: one row with the name, the count and a thin progress line.
            int nameRight = right;
            if (stats.total() > 0) {
                Component count = stats.label();
                int w = this.font.width(count);
                graphics.text(this.font, count, right - w, header.y() + (header.h() - 8) / 2,
                        BookPaint.MUTED, false);
                // The name gives way to the count: it may use the space up to 6 px before the
                // count's left edge.
                nameRight = right - w - 6;
                int bx = p.x() + 1;
                int bw = p.w() - 2;
                // The hairline spans the panel's inner width in proportion to completion: a 302 px
                // panel has 300 px inside, so 3 of 4 done fills round(300 * 0.75) = 225 px.
                graphics.fill(bx, header.bottom(), bx + Math.round(bw * stats.fraction()),
                        header.bottom() + 1, BookPaint.alpha(COLOUR_COMPLETED, 192));
            }
            graphics.text(this.font, trim(name, nameRight - left),
                    left, header.y() + (header.h() - 8) / 2, TITLE, false);
            return;
        }

        int nameX = left;
        if (chapter != null) {
            // Centres a 16 px item vertically in the header.
            int iy = header.y() + (header.h() - 16) / 2;
            graphics.item(icon(chapter.icon()), left, iy);
            nameX = left + 21;
        }

        int barRight = right;
        if (chapter != null && stats.total() > 0) {
            Component count = Component.translatable(G + "chapter_progress", stats.done(), stats.total());
            int w = this.font.width(count);
            // The bar is at least 64 px wide, or as wide as the count text if that is wider, and
            // sits right-aligned under the text.
            int bar = Math.max(64, w);
            graphics.text(this.font, count, right - w, header.y() + 6, SUBTLE, false);
            BookPaint.bar(graphics, right - bar, header.y() + 18, bar, 3, stats.fraction(),
                    stats.done() == stats.total() ? COLOUR_COMPLETED : BookPaint.CYAN);
            // The title's room ends 10 px left of the bar.
            barRight = right - bar - 10;
        }
        graphics.text(this.font, trim(name, barRight - nameX), nameX, header.y() + 6, TITLE, false);
        if (chapter != null) {
            // The book's name under the chapter title.
            graphics.text(this.font, trim(book, barRight - nameX), nameX, header.y() + 17,
                    BookPaint.MUTED, false);
        }
        // Short accent rule under the title.
        graphics.fill(left, header.bottom(), left + 28, header.bottom() + 1, BookPaint.CYAN);
    }

    // ---- chapter (quest-line) tabs ----

    /** Draw the quest-line list. Returns a tip to print on top of everything, if any. */
    private Component drawTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean modal) {
        // Draws the chapter list, its scroll thumb and the sidebar hint, and returns the tooltip
        // of the hovered row so the caller can draw it after everything else.
        BookLayout.Rect side = this.layout.sidebar();
        BookLayout.Rect list = this.layout.tabList();
        boolean iconOnly = this.layout.iconOnly();
        int rows = this.layout.tabRows();
        Component tip = null;

        graphics.fill(side.x(), side.y(), side.right(), side.bottom(), BookPaint.alpha(INK, 96));
        // The scissor clips rows to the list box so partly visible content can't spill onto the
        // hint or header.
        graphics.enableScissor(list.x(), list.y(), list.right(), list.bottom());
        for (int row = 0; row < rows; row++) {
            // Rows are drawn from tabScroll onwards; the loop ends early when the list runs out
            // before the rows do.
            int index = this.tabScroll + row;
            if (index >= this.chapters.size()) {
                break;
            }
            Chapter chapter = this.chapters.get(index);
            ChapterStats cs = statsOf(chapter);
            BookLayout.Rect r = this.layout.tabRow(row);
            boolean selected = index == this.selectedChapter;
            // While modal, no row counts as hovered, so neither highlight nor tooltip appears
            // behind the overlay.
            boolean hover = !modal && r.contains(mouseX, mouseY);

            if (selected) {
                graphics.fillGradient(r.x(), r.y(), r.right(), r.bottom(), 0xFF1A2A4C, 0xFF111B33);
                graphics.fill(r.x(), r.y(), r.right(), r.y() + 1, BookPaint.alpha(BookPaint.CYAN, 64));
                graphics.fill(r.x(), r.y(), r.x() + 2, r.bottom(), BookPaint.CYAN);
            } else if (hover) {
                graphics.fill(r.x(), r.y(), r.right(), r.bottom(), BookPaint.alpha(BookPaint.EDGE_HI, 72));
                graphics.fill(r.x(), r.y(), r.x() + 1, r.bottom(), BookPaint.alpha(BookPaint.CYAN, 144));
            }

            // The bar turns green only when every visible quest is done; an empty chapter stays
            // cyan with an empty bar.
            int barColour = cs.total() > 0 && cs.done() == cs.total()
                    ? COLOUR_COMPLETED : BookPaint.CYAN;
            if (iconOnly) {
                graphics.item(icon(chapter.icon()), r.x() + 4, r.y() + 1);
                BookPaint.bar(graphics, r.x() + 4, r.bottom() - 2, r.w() - 8, 1,
                        cs.fraction(), barColour);
                drawBadges(graphics, chapter, r.right(), r.y(), true);
            } else {
                // Rows at least 22 px tall use wider vertical spacing between name and count;
                // shorter rows pack them tighter.
                boolean two = r.h() >= 22;
                graphics.item(icon(chapter.icon()), r.x() + 5, r.y() + (r.h() - 16) / 2);
                int tx = r.x() + 25;
                // The name is trimmed short of the badges so the two never overlap.
                int badges = badgeWidth(chapter);
                graphics.text(this.font, trim(QuestText.title(chapter), r.right() - tx - 3 - badges),
                        tx, r.y() + (two ? 4 : 2), selected || hover ? TITLE : SUBTLE, false);
                Component count = cs.label();
                int cw = this.font.width(count);
                int y2 = r.y() + (two ? 14 : 11);
                graphics.text(this.font, count, r.right() - 3 - cw, y2, BookPaint.MUTED, false);
                BookPaint.bar(graphics, tx, y2 + 3, Math.max(0, r.right() - 3 - cw - 4 - tx), 2,
                        cs.fraction(), barColour);
                drawBadges(graphics, chapter, r.right() - 3, r.y() + (two ? 4 : 2), false);
            }
            // Only the row under the cursor is hovered, so at most one tooltip is produced.
            if (hover) {
                tip = chapterTooltip(chapter, iconOnly, cs);
            }
        }
        graphics.disableScissor();

        // Scroll thumb when the list overflows.
        if (this.chapters.size() > rows) {
            // Thumb size is proportional to the visible share. Example: 20 chapters, 8 rows, 160
            // px track gives a thumb of max(8, 160 * 8 / 20) = 64 px; with max scroll 12, a scroll
            // of 6 puts it (160 - 64) * 6 / 12 = 48 px down.
            int track = list.h();
            int thumb = Math.max(8, track * rows / this.chapters.size());
            int max = this.chapters.size() - rows;
            int off = list.y() + (track - thumb) * this.tabScroll / Math.max(1, max);
            graphics.fill(side.right() - 1, list.y(), side.right(), list.bottom(),
                    BookPaint.alpha(BookPaint.EDGE_HI, 80));
            graphics.fill(side.right() - 1, off, side.right(), off + thumb, BookPaint.CYAN);
        }

        // Hint about further chapters, outside edit mode.
        BookLayout.Rect hint = this.layout.hint();
        // The hint shows only outside edit mode and only when the layout gives it height.
        if (!this.editMode && hint.h() > 0) {
            // Wrapping is cached against the hint width, so the text is split again only when the
            // width changes.
            if (this.hintWidth != hint.w()) {
                this.hintWidth = hint.w();
                this.hintLines = this.font.split(Component.translatable(G + "more_chapters"),
                        Math.max(20, hint.w() - 2));
            }
            // One line per 10 px of height, at least one, and never more lines than the wrapped
            // text has.
            int lines = Math.max(1, hint.h() / 10);
            graphics.fill(hint.x(), hint.y() - 3, hint.right(), hint.y() - 2,
                    BookPaint.alpha(BookPaint.EDGE_HI, 80));
            for (int i = 0; i < Math.min(lines, this.hintLines.size()); i++) {
                graphics.text(this.font, this.hintLines.get(i),
                        hint.x() + 1, hint.y() + 1 + i * 10, BookPaint.MUTED, false);
            }
        }
        return tip;
    }

    /** Pixels the tag badges will take, so names wrap short of them. */
    private int badgeWidth(Chapter chapter) {
        // Reserves room matching drawBadges in the full list: 8 px for the source glyph, drawn
        // while editing and for every chapter that is not SPINE, and 6 px for the absent-mod
        // warning.
        int width = 0;
        if (chapter.modAbsent()) {
            width += 6;
        }
        if (this.editMode || chapter.source() != QuestSource.SPINE) {
            width += 8;
        }
        return width;
    }

    private void drawBadges(GuiGraphicsExtractor graphics, Chapter chapter, int rightEdge, int topY, boolean iconOnly) {
        // Badges are placed right to left from this edge; icon-only rows move them 7 px in and 12
        // px down, beneath the icon.
        int right = iconOnly ? rightEdge - 7 : rightEdge;
        int y = iconOnly ? topY + 12 : topY;
        if (chapter.source() == QuestSource.CUSTOM) {
            right -= 6;
            Glyphs.pencil(graphics, right, y, COLOUR_IN_PROGRESS);
            right -= 2;
        } else if (this.editMode) {
            // Non-custom chapters are read-only in the editor.
            right -= 6;
            Glyphs.lock(graphics, right, y, SUBTLE);
            right -= 2;
        } else if (chapter.source() == QuestSource.PACK && !iconOnly) {
            right -= 6;
            Glyphs.cube(graphics, right, y + 1, BookPaint.MUTED);
            right -= 2;
        }
        if (chapter.modAbsent()) {
            right -= 4;
            Glyphs.warning(graphics, right, y, WARN);
        }
    }

    /**
     * Builds the tab tooltip from optional lines (title and progress in icon-only mode, absent
     * mod, source note) and returns null when there is nothing to say.
     */
    private Component chapterTooltip(Chapter chapter, boolean iconOnly, ChapterStats cs) {
        List<Component> lines = new ArrayList<>();
        if (iconOnly) {
            lines.add(QuestText.title(chapter));
            if (cs.total() > 0) {
                lines.add(Component.translatable(G + "chapter_progress", cs.done(), cs.total()));
            }
        }
        if (chapter.modAbsent()) {
            lines.add(Component.translatable("gui.neroquests.editor.chapter.mod_absent",
                    chapter.id().getNamespace()));
        }
        if (chapter.source() == QuestSource.CUSTOM) {
            if (this.editMode) {
                lines.add(Component.translatable("gui.neroquests.editor.chapter.custom"));
            }
        } else if (this.editMode || chapter.source() == QuestSource.PACK) {
            // Spine chapters say nothing in play mode: the common case stays quiet.
            lines.add(Component.translatable("gui.neroquests.editor.chapter.provided_by",
                    providerName(chapter)));
        }
        if (lines.isEmpty()) {
            return null;
        }
        // Lines are chained through the editor.lines translation pair by pair: A, B, C become
        // lines(lines(A, B), C).
        Component out = lines.get(0).copy();
        for (int i = 1; i < lines.size(); i++) {
            out = Component.translatable("gui.neroquests.editor.lines", out, lines.get(i));
        }
        return out;
    }

    /** The mod that provides a chapter, by its display name when known and its namespace otherwise. */
    static Component providerName(Chapter chapter) {
        // Uses the platform service to look up the display name of the mod that owns the chapter's
        // namespace.
        String namespace = chapter.id().getNamespace();
        Optional<String> name = Services.PLATFORM.modDisplayName(namespace);
        // A missing or blank display name falls back to the namespace, so a chapter with id
        // foo:bar and no named mod shows foo.
        return Component.literal(name.filter(value -> !value.isBlank()).orElse(namespace));
    }

    /**
     * Fills the whole content area when play mode has no chapters to list.
     */
    private void drawEmptyBook(GuiGraphicsExtractor graphics) {
        BookLayout.Rect content = this.layout.content();
        drawCanvasBackground(graphics, content, false);
        // Distinguishes no definitions at all from definitions that exist but are all hidden or
        // empty for this player.
        Component text = ClientQuestDefinitions.isEmpty()
                ? Component.translatable(G + "empty")
                : Component.translatable(G + "nothing_visible");
        drawCentredMessage(graphics, content, new ItemStack(Items.WRITABLE_BOOK),
                Component.translatable(G + "empty.title"), text);
    }

    /**
     * Centres an icon, heading and wrapped body in the area, showing only as many body lines as
     * fit.
     */
    private void drawCentredMessage(GuiGraphicsExtractor graphics, BookLayout.Rect area,
                                    ItemStack icon, Component heading, Component body) {
        List<FormattedCharSequence> lines = this.font.split(body,
                Math.max(40, Math.min(220, area.w() - 24)));
        // Lines shown are capped at (h - 50) / 10, at least one. Example: a 200 px area with 5
        // wrapped lines shows all 5, total height is 48 + 50 = 98, and the block starts (200 - 98)
        // / 2 = 51 px down.
        int shown = Math.min(lines.size(), Math.max(1, (area.h() - 50) / 10));
        int height = 48 + shown * 10;
        int cx = area.x() + area.w() / 2;
        int y = area.y() + Math.max(4, (area.h() - height) / 2);

        // A double-size icon on a tall area; small areas get the plain one.
        boolean big = area.h() >= 100;
        // Areas at least 100 px tall get a 32 px icon, drawn as a 16 px item scaled by 2 and
        // centred with cx - 16; smaller areas get the plain 16 px one.
        if (big) {
            BookGfx.push(graphics);
            BookGfx.translate(graphics, cx - 16, y);
            BookGfx.scale(graphics, 2.0f, 2.0f);
            graphics.item(icon, 0, 0);
            BookGfx.pop(graphics);
            // Advance past the icon: 32 px plus a 6 px gap for the big one, 16 plus 4 for the
            // small one.
            y += 38;
        } else {
            graphics.item(icon, cx - 8, y);
            y += 20;
        }
        graphics.centeredText(this.font, heading, cx, y, TITLE);
        y += 14;
        for (int i = 0; i < shown; i++) {
            graphics.centeredText(this.font, lines.get(i), cx, y, SUBTLE);
            y += 10;
        }
    }

    // ---- the quest graph ----

    /** Node size follows the zoom. */
    private int nodeSize() {
        // Node edge length in screen pixels at the current zoom, never below 8 so a far zoomed-out
        // node stays clickable.
        return Math.max(8, (int) Math.round(GraphGeometry.NODE * this.view.zoom()));
    }

    /** Pan and zoom only change where things land, so the layout is a cheap transform. */
    private void layoutNodes() {
        // Converts every node position and every route point from world to screen space; must run
        // before hover tests, drawing and hit tests that read screenX, screenY or screenRoutes.
        ChapterGraph g = this.graph;
        for (int i = 0; i < g.count; i++) {
            g.screenX[i] = (int) Math.round(this.view.screenX(g.worldX[i]));
            g.screenY[i] = (int) Math.round(this.view.screenY(g.worldY[i]));
        }
        for (int e = 0; e < g.edgeCount(); e++) {
            int[] route = g.routes[e];
            int[] out = g.screenRoutes[e];
            // Routes are flat x, y arrays and the matching screenRoutes array is filled in place,
            // so both must have the same length.
            for (int i = 0; i < route.length; i += 2) {
                out[i] = (int) Math.round(this.view.screenX(route[i]));
                out[i + 1] = (int) Math.round(this.view.screenY(route[i + 1]));
            }
        }
    }

    /**
     * Paints the recessed trough, the parallax star field, an optional dot grid and a dark edge
     * vignette, all clipped to the canvas.
     */
    private void drawCanvasBackground(GuiGraphicsExtractor graphics, BookLayout.Rect canvas, boolean grid) {
        // The recessed trough the map lives in.
        graphics.fill(canvas.x() - 1, canvas.y() - 1, canvas.right() + 1, canvas.bottom() + 1, PANEL_EDGE);
        graphics.fillGradient(canvas.x(), canvas.y(), canvas.right(), canvas.bottom(), BookPaint.VOID_TOP, BookPaint.VOID_BOTTOM);

        graphics.enableScissor(canvas.x(), canvas.y(), canvas.right(), canvas.bottom());
        // Stars drift at a fifth of map speed.
        double zoom = this.view.zoom();
        // Stars move at a fifth of the map's speed: at zoom 1 with camera x at 100 the field
        // shifts floor(-20) = -20 px.
        int ox = (int) Math.floor(-this.view.cameraX() * zoom * 0.2);
        int oy = (int) Math.floor(-this.view.cameraY() * zoom * 0.2);
        long time = System.currentTimeMillis();
        for (int i = 0; i < STARS.length; i += 3) {
            int b = STARS[i + 2];
            // Brightness scales alpha: 0 gives 0x22 and 99 gives 0x22 + 0x4F = 0x71.
            int alpha = 0x22 + b * 0x50 / 100;
            if (b > 92) {
                // The brightest stars twinkle, out of phase with each other.
                alpha += (int) (0x30 * Math.sin(time % 4000L / 4000.0 * Math.PI * 2 + i));
            }
            // Stars whose brightness is a multiple of 3 get a blue tint; the rest are white.
            int colour = BookPaint.alpha(b % 3 == 0 ? 0xBFE9FF : 0xFFFFFF, alpha);
            // Only stars with brightness above 96 are 2 px; the rest are single pixels.
            int size = b > 96 ? 2 : 1;
            // floorMod keeps each start in 0..511 even with negative offsets, and the loops repeat
            // the tile every 512 px so canvases wider or taller than one tile are covered.
            for (int x = Math.floorMod(STARS[i] + ox, STAR_TILE); x < canvas.w(); x += STAR_TILE) {
                for (int y = Math.floorMod(STARS[i + 1] + oy, STAR_TILE); y < canvas.h(); y += STAR_TILE) {
                    graphics.fill(canvas.x() + x, canvas.y() + y,
                            canvas.x() + x + size, canvas.y() + y + size, colour);
                }
            }
        }
        // Passed as false for empty chapters and the empty book, so the grid shows only when there
        // are nodes over it.
        if (grid) {
            // A dot grid, coarser when zoomed out.
            int step = zoom < READABLE_ZOOM ? 60 : 30;
            int dot = BookPaint.alpha(0x7FA6D6, zoom < READABLE_ZOOM ? 28 : 38);
            // Starts at the last grid line at or before the canvas's top-left world coordinate.
            // The +2 and -2 put lines at world coordinates of step times k minus 2, e.g. 28, 58,
            // 88 for a step of 30.
            double worldX = Math.floor((this.view.worldX(canvas.x()) + 2.0) / step) * step - 2.0;
            double worldY = Math.floor((this.view.worldY(canvas.y()) + 2.0) / step) * step - 2.0;
            // Both loops stop at the first dot past the right or bottom edge, so their length
            // follows the canvas and zoom.
            for (double wy = worldY;; wy += step) {
                int sy = (int) Math.round(this.view.screenY(wy));
                if (sy >= canvas.bottom()) {
                    break;
                }
                for (double wx = worldX;; wx += step) {
                    int sx = (int) Math.round(this.view.screenX(wx));
                    if (sx >= canvas.right()) {
                        break;
                    }
                    graphics.fill(sx, sy, sx + 1, sy + 1, dot);
                }
            }
        }
        // Depth: a dark rim along every edge.
        for (int e = 0; e < 4; e++) {
            // One call per edge index 0..3, drawing a 16 px dark rim up to alpha 0x90 inward from
            // that edge.
            BookPaint.edgeGlow(graphics, canvas.x(), canvas.y(), canvas.w(), canvas.h(), e, 16, 0, 0x90);
        }
        graphics.disableScissor();
    }

    /**
     * Resolves hover, then paints edges, highlighted edges, nodes, handles, labels, drag feedback,
     * overflow glow, zoom bar, pan hint and tooltips, in that order.
     */
    private void drawGraph(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean modal) {
        Chapter chapter = currentChapter();
        BookLayout.Rect canvas = this.layout.canvas();
        // Null graph, null chapter or zero nodes all count as empty.
        boolean empty = chapter == null || this.graph == null || this.graph.count == 0;
        // Only paint a grid when there is something over it.
        drawCanvasBackground(graphics, canvas, !empty);
        // Hover is recomputed from scratch every frame; input handlers don't read these fields.
        this.hoverIndex = -1;
        this.hoverLine = -1;

        if (chapter == null) {
            // The list is empty; the canvas says why.
            if (this.editMode) {
                drawCentredMessage(graphics, canvas, new ItemStack(Items.WRITABLE_BOOK),
                        Component.translatable(G + "empty.title"),
                        Component.translatable("gui.neroquests.editor.no_chapters"));
            }
            return;
        }
        // A listed chapter with no visible nodes gets its own message instead of an empty map.
        if (empty) {
            drawCentredMessage(graphics, canvas, new ItemStack(Items.SPYGLASS),
                    Component.translatable(G + "chapter_empty.title"),
                    Component.translatable(G + "chapter_empty.hint"));
            return;
        }

        // From here the graph has at least one node and belongs to the current chapter.
        ChapterGraph g = this.graph;
        layoutNodes();
        int size = nodeSize();
        double zoom = this.view.zoom();
        // Only custom chapters can be edited.
        boolean editable = this.editMode && chapter.source() == QuestSource.CUSTOM;

        // Hover resolves (handle over body) before anything is drawn. Over the drawer or
        // the zoom buttons the map does not hover.
        boolean pointer = !modal && canvas.contains(mouseX, mouseY)
                && !overDrawer(mouseX, mouseY) && zoomButtonAt(mouseX, mouseY) < 0;
        // Stays true only if the last node checked under the cursor was hit on its handle.
        boolean onHandle = false;
        // Hover is resolved when no gesture is active, or when one is pressed but has not moved
        // yet, so dragging freezes the highlight.
        if (pointer && (this.drag == Drag.NONE || !this.dragged)) {
            // Every node is checked and the last hit wins, matching draw order where later nodes
            // paint on top; a later body hit also turns onHandle off.
            for (int i = 0; i < g.count; i++) {
                if (editable && !drawerOpen()
                        && GraphGeometry.inHandle(mouseX, mouseY, g.screenX[i], g.screenY[i], size)) {
                    this.hoverIndex = i;
                    onHandle = true;
                } else if (GraphGeometry.inNode(mouseX, mouseY, g.screenX[i], g.screenY[i], size)) {
                    this.hoverIndex = i;
                    onHandle = false;
                }
            }
            // Edge hover is looked for only when no node is hovered and no button is held.
            if (this.hoverIndex < 0 && editable && !drawerOpen() && this.drag == Drag.NONE) {
                this.hoverLine = lineIndexAt(mouseX, mouseY);
            }
        }

        // Connections first, nodes over them.
        int selected = drawerOpen() ? g.indexOf(this.selectedQuest) : -1;
        // Edges, nodes, labels and drag feedback are clipped to the canvas; the overflow glow and
        // zoom bar come after the scissor is disabled.
        graphics.enableScissor(canvas.x(), canvas.y(), canvas.right(), canvas.bottom());
        // Lines and arrowheads thicken at full zoom.
        int thickness = zoom >= 0.99 ? 2 : 1;
        // At zoom 0.99 and above lines are 2 px with 4-step arrowheads; below that 1 px with 3
        // steps.
        int arrow = zoom >= 0.99 ? 4 : 3;

        // Base pass for every edge; the hovered edge, the one a right-side click would remove, is
        // drawn in the danger colour.
        for (int e = 0; e < g.edgeCount(); e++) {
            int colour = e == this.hoverLine ? BookPaint.DANGER : lineColour(g, e);
            polyline(graphics, g.screenRoutes[e], thickness, colour);
            arrowhead(graphics, g.screenRoutes[e], thickness, arrow, colour);
        }
        // Highlight the edges of the hovered (or else selected) quest.
        int focus = this.hoverIndex >= 0 ? this.hoverIndex : selected;
        // A second pass redraws the hovered node's edges, or the selected node's if none is
        // hovered, over the base lines.
        if (focus >= 0) {
            for (int e = 0; e < g.edgeCount(); e++) {
                if (g.edgeFrom[e] != focus && g.edgeTo[e] != focus) {
                    continue;
                }
                // Edges arriving at the focused node are pure cyan; edges leaving it are mixed 35%
                // towards white.
                int lit = g.edgeTo[e] == focus ? BookPaint.CYAN : BookPaint.mix(BookPaint.CYAN, 0xFFFFFFFF, 0.35f);
                polyline(graphics, g.screenRoutes[e], thickness, lit);
                arrowhead(graphics, g.screenRoutes[e], thickness, arrow, lit);
            }
        }

        // Pulse for available quests.
        long time = System.currentTimeMillis();
        // Oscillates between 0 and 1 over 1.8 s, shared by every available node so they pulse
        // together.
        float pulse = 0.5f + 0.5f * (float) Math.sin(time % 1800L / 1800.0 * Math.PI * 2);

        for (int i = 0; i < g.count; i++) {
            // A node being dragged is drawn dimmed in its old place.
            boolean lifted = this.drag == Drag.NODE && this.dragged
                    && g.quests[i].id().equals(this.dragQuest);
            // A node being dragged is still drawn in its old place, dimmed, while the drop cell
            // preview shows where it would land.
            drawNode(graphics, g, i, size, i == this.hoverIndex, i == selected, lifted, pulse);

            // Handles are drawn under the same conditions as handle hover: an editable chapter and
            // a closed drawer.
            if (editable && !drawerOpen()) {
                int hx = GraphGeometry.handleX(g.screenX[i], size);
                int hy = GraphGeometry.handleY(g.screenY[i], size);
                boolean lit = onHandle && i == this.hoverIndex;
                graphics.fill(hx, hy, hx + GraphGeometry.HANDLE, hy + GraphGeometry.HANDLE,
                        lit ? BookPaint.CYAN : BookPaint.EDGE_HI);
                graphics.fill(hx + 1, hy + 1, hx + GraphGeometry.HANDLE - 1,
                        hy + 6 - 1, COLOUR_AVAILABLE);
            }
        }

        // Names last, over everything, trimmed to the room left at the current zoom.
        for (int i = 0; i < g.count; i++) {
            // Labels come after all nodes so no node paints over a name.
            boolean lit = i == this.hoverIndex || i == selected;
            // Below full zoom only the hovered or selected name is shown.
            if (zoom < 0.99 && !lit) {
                continue;
            }
            // A hovered or selected name gets 150 px; others get their stored room scaled by zoom,
            // e.g. 80 at zoom 1.0 gives 80 px, and names with under 18 px are skipped.
            int room = lit ? 150 : (int) Math.floor(g.labelRoom[i] * zoom);
            if (room < 18) {
                continue;
            }
            // Trimmed labels are cached per room width, so trim runs only when the zoom changes a
            // node's room.
            if (g.labelTrimmedFor[i] != room) {
                g.labelTrimmedFor[i] = room;
                g.labels[i] = trim(QuestText.title(g.quests[i]), room - 2);
            }
            Component label = g.labels[i];
            int width = this.font.width(label);
            int cx = g.screenX[i] + size / 2;
            // The label is centred under the node, 3 px below it.
            int ly = g.screenY[i] + size + 3;
            if (lit) {
                // A dark pill so the name is legible over the chapter's lines.
                graphics.fill(cx - width / 2 - 3, ly - 2, cx - width / 2 + width + 3, ly + 9,
                        BookPaint.alpha(INK, 224));
                graphics.fill(cx - width / 2 - 3, ly + 9, cx - width / 2 + width + 3, ly + 10,
                        i == selected ? BookPaint.CYAN : colourOf(g.states[i]));
            }
            // Text is bright for lit names, muted for locked nodes and subtle otherwise.
            int colour = lit ? TITLE : g.states[i] == NodeState.LOCKED ? BookPaint.MUTED : SUBTLE;
            graphics.text(this.font, label, cx - width / 2, ly, colour, false);
        }

        // The drop target: the cell the dragged node would snap to, with its icon.
        if (this.drag == Drag.NODE && this.dragged && this.dragQuest != null) {
            // The preview uses the same dropCell the release uses, so the outlined cell is where
            // the node will be moved.
            int[] cell = dropCell(mouseX, mouseY);
            // Cells convert back to world coordinates and then to screen, so the preview snaps to
            // the grid while the cursor moves freely.
            int gx = (int) Math.round(this.view.screenX(GraphGeometry.world(cell[0])));
            int gy = (int) Math.round(this.view.screenY(GraphGeometry.world(cell[1])));
            graphics.fill(gx - 1, gy - 1, gx + size + 1, gy + size + 1, BookPaint.alpha(BookPaint.CYAN, 80));
            BookGfx.outline(graphics, gx - 1, gy - 1, size + 2, size + 2, BookPaint.CYAN);
            Quest dragging = ClientQuestDefinitions.quest(this.dragQuest).orElse(null);
            if (dragging != null) {
                drawIcon(graphics, icon(dragging.icon()), gx, gy, size);
            }
        }
        // A link gesture draws its guide from the press onwards, with no 3 px threshold.
        if (this.drag == Drag.LINK && this.dragQuest != null) {
            int from = g.indexOf(this.dragQuest);
            if (from >= 0) {
                // The guide leaves the source node's right edge at half its height, runs
                // horizontally to the cursor's x, then vertically to the cursor.
                int sx = g.screenX[from] + size;
                int sy = g.screenY[from] + size / 2;
                int t = thickness;
                // A plain two-leg guide to the cursor.
                graphics.fill(Math.min(sx, mouseX), sy - t / 2, Math.max(sx, mouseX) + 1, sy - t / 2 + t,
                        COLOUR_AVAILABLE);
                graphics.fill(mouseX - t / 2, Math.min(sy, mouseY), mouseX - t / 2 + t,
                        Math.max(sy, mouseY) + 1, COLOUR_AVAILABLE);
            }
        }
        graphics.disableScissor();

        // Drawn outside the scissor, after the graph, so the glow and chevrons sit over the nodes.
        drawOverflow(graphics, canvas, time);
        drawZoomBar(graphics, mouseX, mouseY, modal);
        // The hint is shown only before the first pan or zoom, in full layouts, while some quest
        // lies beyond an edge and the drawer is closed.
        if (!this.interacted && !this.layout.compact() && this.view.overflow() != 0 && !drawerOpen()) {
            // Pan hint while quests lie off-screen, until the player first moves the view.
            Component hint = Component.translatable(G + "pan_hint");
            graphics.text(this.font, trim(hint, this.layout.zoomBar().x() - canvas.x() - 12),
                   canvas.x() + 6, canvas.bottom() - 12, BookPaint.MUTED, false);
        }

        // The tooltip follows the same freeze rule as hover, so it disappears once a drag starts
        // moving.
        if (this.hoverIndex >= 0 && (this.drag == Drag.NONE || !this.dragged)) {
            Quest hovered = g.quests[this.hoverIndex];
            List<Component> tip = tooltipFor(hovered, g.states[this.hoverIndex]);
            // tooltipFor returns a mutable list, so the editor hint line can be appended to it
            // here.
            if (this.editMode && !drawerOpen()) {
                tip.add(Component.translatable(onHandle
                        ? "gui.neroquests.editor.node.handle.tooltip"
                        : editable
                                ? "gui.neroquests.editor.node.tooltip"
                                : "gui.neroquests.editor.node.locked.tooltip")
                        .withStyle(style -> style.withColor(BookPaint.MUTED)));
            }
            BookGfx.componentTooltip(this, graphics, this.font, tip, mouseX, mouseY);
        } else if (this.hoverLine >= 0) {
            BookGfx.componentTooltip(this, graphics, this.font,
                    List.of(Component.translatable("gui.neroquests.editor.line.tooltip")), mouseX, mouseY);
        }
    }

    /** Met links are green, links into available or in-progress quests lit, the rest dim. */
    private static int lineColour(ChapterGraph g, int edge) {
        // A met edge is green whatever its target's state; otherwise the target decides between
        // the lit colour and idle.
        if (g.edgeMet[edge]) {
            return COLOUR_COMPLETED;
        }
        NodeState to = g.states[g.edgeTo[edge]];
        return to == NodeState.AVAILABLE || to == NodeState.IN_PROGRESS
                ? COLOUR_AVAILABLE : BookPaint.LINE_IDLE;
    }

    /** One axis-aligned strip per segment: both ends land dead centre, corners included. */
    static void polyline(GuiGraphicsExtractor graphics, int[] route, int thickness, int colour) {
        // Each segment is a fill from its lower to its higher end, grown so strips meet at
        // corners. With thickness 2, h is 1, and a horizontal segment from x 10 to 20 at y 5 fills
        // x 9..21 and y 4..6.
        int h = thickness / 2;
        // Any segment whose y values differ is drawn as a vertical strip at x0, so routes are
        // expected to contain only horizontal and vertical steps.
        for (int i = 0; i + 3 < route.length; i += 2) {
            int x0 = route[i];
            int y0 = route[i + 1];
            int x1 = route[i + 2];
            int y1 = route[i + 3];
            if (y0 == y1) {
                graphics.fill(Math.min(x0, x1) - h, y0 - h, Math.max(x0, x1) - h + thickness, y0 - h + thickness, colour);
            } else {
                graphics.fill(x0 - h, Math.min(y0, y1) - h, x0 - h + thickness, Math.max(y0, y1) - h + thickness, colour);
            }
        }
    }

    /** A stepped triangle at the route's end, along the final segment's arrival direction. */
    static void arrowhead(GuiGraphicsExtractor graphics, int[] route, int thickness, int arrow, int colour) {
        // Draws a stepped triangle whose tip is the last route point, pointing in the direction
        // the last segment arrives from.
        int n = route.length;
        int x = route[n - 2];
        int y = route[n - 1];
        int h = thickness / 2;
        int arrival = GraphRouting.arrival(route);
        // Each step d moves one pixel back from the tip and widens one pixel per side, so with
        // thickness 2 and arrow 4 the rows are 2, 4, 6 and 8 px wide.
        for (int d = 0; d < arrow; d++) {
            switch (arrival) {
                case GraphRouting.ARRIVE_RIGHT -> graphics.fill(x - 1 - d, y - h - d, x - d, y - h + thickness + d, colour);
                case GraphRouting.ARRIVE_LEFT -> graphics.fill(x + d, y - h - d, x + d + 1, y - h + thickness + d, colour);
                case GraphRouting.ARRIVE_DOWN -> graphics.fill(x - h - d, y - 1 - d, x - h + thickness + d, y - d, colour);
                // Any other arrival value, including upward arrival, uses this case.
                default -> graphics.fill(x - h - d, y + d, x - h + thickness + d, y + d + 1, colour);
            }
        }
    }

    /** The 16px item scaled with the node size. */
    private static void drawIcon(GuiGraphicsExtractor graphics, ItemStack icon, int x, int y, int size) {
        // Items render at 16 px, so the scale is the node size relative to the base node size.
        float scale = size / (float) GraphGeometry.NODE;
        // Within 2% of full size the item is drawn directly, centred, avoiding a pose push.
        if (Math.abs(scale - 1.0f) < 0.02f) {
            graphics.item(icon, x + (size - 16) / 2, y + (size - 16) / 2);
            return;
        }
        // Example: at scale 0.5 the item is 8 px, offset (size - 8) / 2 from the node's corner on
        // each axis.
        float drawn = 16.0f * scale;
        BookGfx.push(graphics);
        BookGfx.translate(graphics, x + (size - drawn) / 2.0f, y + (size - drawn) / 2.0f);
        BookGfx.scale(graphics, scale, scale);
        graphics.item(icon, 0, 0);
        BookGfx.pop(graphics);
    }

    /**
     * Paints one node: pulse glow, selection frame, bevel body, icon, dimming, state bar or mark,
     * and the absent-mod flag last.
     */
    private void drawNode(GuiGraphicsExtractor graphics, ChapterGraph g, int i, int size, boolean hover, boolean selected,
                          boolean lifted, float pulse) {
        NodeState state = g.states[i];
        Quest quest = g.quests[i];
        // A hovered node grows by a pixel on each side.
        int current = hover ? size + 2 : size;
        // A hovered node is drawn 2 px larger and 1 px up and left so it grows evenly around its
        // centre.
        int x = hover ? g.screenX[i] - 1 : g.screenX[i];
        int y = hover ? g.screenY[i] - 1 : g.screenY[i];
        // Sizes below 18 px count as tiny and get the simpler marks below.
        int colour = colourOf(state);
        // Small nodes get simpler decorations.
        boolean tiny = size < 18;

        // Three rings from 3 px out inwards, at alpha a / 3, a / 2 and a; with pulse 1, a is 120
        // and the rings are 40, 60 and 120.
        if (state == NodeState.AVAILABLE && !lifted) {
            // Pulsing glow for available quests.
            int a = (int) (40f + 80f * pulse);
            // Integer division: a / 3 for a = 100 gives 33.
            graphics.fill(x - 3, y - 3, x + current + 3, y + current + 3, BookPaint.alpha(COLOUR_AVAILABLE, a / 3));
            graphics.fill(x - 2, y - 2, x + current + 2, y + current + 2, BookPaint.alpha(COLOUR_AVAILABLE, a / 2));
            graphics.fill(x - 1, y - 1, x + current + 1, y + current + 1, BookPaint.alpha(COLOUR_AVAILABLE, a));
        }
        if (selected) {
            BookGfx.outline(graphics, x - 3, y - 3, current + 6, current + 6, BookPaint.CYAN);
            BookPaint.corners(graphics, x - 5, y - 5, current + 10, current + 10, 4, BookPaint.CYAN);
        }

        // Locked nodes use fixed dark tones; other states tint the top edge 16% towards their
        // colour and stroke in it.
        int topEdge = state == NodeState.LOCKED ? 0xFF0D1220 : BookPaint.mix(0xFF111B2E, colour, 0.16f);
        int bottomEdge = state == NodeState.LOCKED ? 0xFF080C15 : 0xFF0A1120;
        int stroke = state == NodeState.LOCKED ? 0xFF34405A : colour;
        if (hover) {
            stroke = BookPaint.mix(stroke, 0xFFFFFFFF, 0.35f);
        }
        // The bevel comes before the icon so the icon sits inside it.
        BookPaint.bevel(graphics, x, y, current, current, stroke, topEdge, bottomEdge);
        if (state == NodeState.COMPLETED || state == NodeState.IN_PROGRESS) {
            BookGfx.outline(graphics, x + 2, y + 2, current - 4, current - 4, BookPaint.alpha(colour, 85));
        }

        // Drawn at the grown size when hovered, so the icon scales with the node.
        drawIcon(graphics, icon(quest.icon()), x, y, current);

        if (state == NodeState.LOCKED) {
            // Dim locked nodes, inside the bevel.
            graphics.fill(x + 1, y + 1, x + current - 1, y + current - 1, 0xA0060A13);
        }
        // The lifted shade is drawn after the icon so the dragged node's old place reads as empty.
        if (lifted) {
            graphics.fill(x, y, x + current, y + current, 0xB0060A13);
        }

        if (state == NodeState.IN_PROGRESS) {
            // The progress bar sits 2 or 3 px in from the edges, narrower on tiny nodes.
            int in = tiny ? 2 : 3;
            BookPaint.bar(graphics, x + in, y + current - in - 2, current - 2 * in, 2,
                    g.progress[i], COLOUR_IN_PROGRESS);
        }
        if (state == NodeState.COMPLETED) {
            // Completed and locked marks exclude each other; a tiny locked node gets no lock chip.
            if (tiny) {
                // A plain corner mark on small nodes.
                graphics.fill(x + current - 4, y - 1, x + current + 1, y + 4, COLOUR_COMPLETED);
            } else {
                // A seal on the corner, outlined dark so the tick reads on any icon.
                graphics.fill(x + current - 6, y - 3, x + current + 4, y + 5, INK);
                graphics.fill(x + current - 5, y - 2, x + current + 3, y + 4, COLOUR_COMPLETED);
                Glyphs.check(graphics, x + current - 4, y - 2, INK);
            }
        } else if (state == NodeState.LOCKED && !tiny) {
            // The lock sits on a chip, where it stays readable over any icon.
            graphics.fill(x + current - 6, y + current - 7, x + current + 2, y + current + 3, INK);
            graphics.fill(x + current - 5, y + current - 6, x + current + 1, y + current + 2, 0xFF1A2236);
            Glyphs.lock(graphics, x + current - 5, y + current - 6, 0xFF9AA7BE);
        }
        // The warning is drawn after the state marks, at the top-left, so it never covers them.
        if (quest.modAbsent()) {
            // Last, on the top-left so it never competes with the state.
            graphics.fill(x - 3, y - 3, x + 4, y + 7, INK);
            graphics.fill(x - 2, y - 2, x + 3, y + 6, WARN);
            Glyphs.warning(graphics, x - 2, y - 2, INK);
        }
    }

    /**
     * Accent glow along whichever canvas edges have quests beyond them, breathing slowly.
     */
    private void drawOverflow(GuiGraphicsExtractor graphics, BookLayout.Rect canvas, long time) {
        // Flags come from the view: any bit set means quests lie beyond that edge of the visible
        // area.
        int flags = this.view.overflow();
        if (flags == 0) {
            return;
        }
        // A 2.2 s cycle: the edge alpha ranges 80..128 and the chevron alpha 160..240.
        float pulse = 0.5f + 0.5f * (float) Math.sin(time % 2200L / 2200.0 * Math.PI * 2);
        int alpha = (int) (80f + 48f * pulse);
        int chevron = BookPaint.alpha(BookPaint.CYAN, (int) (160f + 80f * pulse));
        int span = 12;
        // The right edge excludes the drawer's inset, so glow and chevron stay left of an open
        // drawer.
        int right = canvas.right() - this.view.insetRight();
        int w = right - canvas.x();
        int midX = canvas.x() + w / 2;
        int midY = canvas.y() + canvas.h() / 2;
        // Bits: 1 left, 2 right, 4 up, 8 down.
        if ((flags & GraphView.LEFT) != 0) {
            BookPaint.edgeGlow(graphics, canvas.x(), canvas.y(), w, canvas.h(), 0, span, BookPaint.CYAN, alpha);
            Glyphs.chevron(graphics, canvas.x() + 3, midY - 3, 0, chevron);
        }
        if ((flags & GraphView.RIGHT) != 0) {
            BookPaint.edgeGlow(graphics, canvas.x(), canvas.y(), w, canvas.h(), 1, span, BookPaint.CYAN, alpha);
            Glyphs.chevron(graphics, right - 7, midY - 3, 1, chevron);
        }
        if ((flags & GraphView.UP) != 0) {
            BookPaint.edgeGlow(graphics, canvas.x(), canvas.y(), w, canvas.h(), 2, span, BookPaint.CYAN, alpha);
            Glyphs.chevron(graphics, midX - 3, canvas.y() + 3, 2, chevron);
        }
        if ((flags & GraphView.DOWN) != 0) {
            BookPaint.edgeGlow(graphics, canvas.x(), canvas.y(), w, canvas.h(), 3, span, BookPaint.CYAN, alpha);
            Glyphs.chevron(graphics, midX - 3, canvas.bottom() - 7, 3, chevron);
        }
    }

    // ---- zoom buttons + detail drawer ----

    /** The button rect, eased out of the drawer's way while it is open. */
    private BookLayout.Rect zoomButtonRect(int index) {
        // Returns EMPTY when there is no graph content; callers treat an empty rect as "no zoom
        // bar".
        if (this.graph == null || this.graph.count == 0 || currentChapter() == null) {
            return BookLayout.Rect.EMPTY;
        }
        BookLayout.Rect rect = this.layout.zoomButton(index);
        // With the drawer shut or closed the layout position is used unchanged.
        if (this.drawerQuest == null || this.drawerProgress <= 0f) {
            return rect;
        }
        // In compact mode the drawer covers the buttons, so they are hidden for the whole slide.
        if (this.layout.compact()) {
            return BookLayout.Rect.EMPTY; // hidden behind the drawer in compact mode
        }
        // The buttons slide left with the drawer: a 160 px drawer at progress 0.5 eases to 0.875
        // and shifts them 140 px.
        int shift = Math.round(this.layout.drawer().w() * easeOut(this.drawerProgress));
        return new BookLayout.Rect(rect.x() - shift, rect.y(), rect.w(), rect.h());
    }

    /** Which zoom button the cursor is on, or {@code -1}. */
    private int zoomButtonAt(double mouseX, double mouseY) {
        // Index 0 is zoom out, 1 zoom in and 2 fit, the same order drawZoomBar and pressZoom use.
        for (int i = 0; i < 3; i++) {
            if (zoomButtonRect(i).contains(mouseX, mouseY)) {
                return i;
            }
        }
        return -1;
    }

    /** Zoom out, zoom in and fit buttons, with the zoom percentage beside them. */
    private void drawZoomBar(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean modal) {
        // With an overlay open no button is hot, so there is no highlight and no tooltip.
        int hover = modal ? -1 : zoomButtonAt(mouseX, mouseY);
        // The target zoom is used, so a button greys as soon as a zoom to the limit is requested,
        // before the easing reaches it.
        double zoom = this.view.targetZoom();
        for (int i = 0; i < 3; i++) {
            BookLayout.Rect r = zoomButtonRect(i);
            // All three rects share the same emptiness conditions, so an empty first one means
            // none are drawn.
            if (r.w() == 0) {
                return; // no zoom bar
            }
            // Fit is always enabled; zoom out and zoom in grey out at the first and last
            // ZOOM_STEPS entries, with a 1e-6 margin against rounding.
            boolean enabled = i == 2 || (i == 0 ? zoom > GraphView.ZOOM_STEPS[0] + 1.0e-6
                    : zoom < GraphView.ZOOM_STEPS[GraphView.ZOOM_STEPS.length - 1] - 1.0e-6);
            boolean hot = enabled && i == hover;
            BookPaint.bevel(graphics, r.x(), r.y(), r.w(), r.h(),
                    hot ? BookPaint.CYAN : BookPaint.EDGE_HI,
                    hot ? 0xFF1B2B45 : BookPaint.PANEL_HI,
                    PANEL);
            int ink = !enabled ? BookPaint.MUTED : hot ? TITLE : SUBTLE;
            int cx = r.x() + r.w() / 2;
            int cy = r.y() + r.h() / 2;
            switch (i) {
                case 0 -> Glyphs.minus(graphics, cx - 2, cy - 2, ink);
                case 1 -> Glyphs.plus(graphics, cx - 2, cy - 2, ink);
                default -> Glyphs.fit(graphics, cx - 3, cy - 3, ink);
            }
            if (hot) {
                String key = i == 0 ? "zoom_out" : i == 1 ? "zoom_in" : "fit";
                BookGfx.componentTooltip(this, graphics, this.font,
                        List.of(Component.translatable(G + key)), mouseX, mouseY);
            }
        }
        if (!this.layout.compact()) {
            BookLayout.Rect first = zoomButtonRect(0);
            // Shown as a rounded percentage, e.g. a target of 0.75 reads 75, placed 4 px left of
            // the first button.
            Component percent = Component.translatable(
                    G + "zoom", (int) Math.round(zoom * 100.0));
            graphics.text(this.font, percent, first.x() - 4 - this.font.width(percent),
                    first.y() + (first.h() - 8) / 2, BookPaint.MUTED, false);
        }
    }

    /** Zoom about the centre of the visible canvas, or fit. */
    private void pressZoom(int index) {
        // Used by both the buttons and the keyboard.
        BookLayout.Rect canvas = this.layout.canvas();
        // The centre excludes the drawer inset: a canvas at x 100, 400 wide, with a 160 px inset
        // zooms about x 220.
        double cx = canvas.x() + (canvas.w() - this.view.insetRight()) / 2.0;
        double cy = canvas.y() + canvas.h() / 2.0;
        switch (index) {
            case 0 -> this.view.zoomBy(-1, cx, cy);
            case 1 -> this.view.zoomBy(1, cx, cy);
            // The fit here passes only false, unlike the chapter-open fit that also caps at the
            // readable zoom.
            default -> this.view.fit(false);
        }
        this.interacted = true;
    }

    private static float easeOut(float t) {
        // Cubic ease-out: 0 gives 0, 0.5 gives 0.875 and 1 gives 1, so the drawer moves fast at
        // first and settles slowly.
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    private int drawerX() {
        BookLayout.Rect d = this.layout.drawer();
        // At progress 0 the card sits its width plus 8 px right of its rest position, e.g. 168 px
        // for a 160 px drawer; at 1 it is at the layout's x.
        return d.x() + Math.round((1f - easeOut(this.drawerProgress)) * (d.w() + 8));
    }

    private boolean overDrawer(double mouseX, double mouseY) {
        // A shut or closed drawer never captures the pointer.
        if (this.drawerQuest == null || this.drawerProgress <= 0f) {
            return false;
        }
        BookLayout.Rect d = this.layout.drawer();
        // Only the left edge follows the slide; top, right and bottom come from the layout.
        return mouseX >= drawerX() && mouseX < d.right() && mouseY >= d.y() && mouseY < d.bottom();
    }

    /** Close button at the drawer's top-right corner, riding the eased slide. */
    private BookLayout.Rect drawerClose() {
        BookLayout.Rect d = this.layout.drawer();
        // The close button rides with the card, 16 px in from its right edge and 4 px down.
        return new BookLayout.Rect(drawerX() + d.w() - 16, d.y() + 4, 12, 12);
    }

    /** The drawer's content area, left of the close button and right of the inset. */
    private BookLayout.Rect drawerContent() {
        BookLayout.Rect d = this.layout.drawer();
        // Width leaves 6 px on the left and 20 px for the close button, never below 20.
        return new BookLayout.Rect(drawerX() + 6, d.y() + 4, Math.max(20, d.w() - 6 - 20), Math.max(10, d.h() - 8));
    }

    private void drawDrawer(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean modal) {
        // Draws the sliding detail card for drawerQuest, including its scrollbar and close button,
        // over a shade on the map.
        if (this.drawerQuest == null || this.drawerProgress <= 0f) {
            return;
        }
        Quest quest = ClientQuestDefinitions.quest(this.drawerQuest).orElse(null);
        // The quest disappeared from the definitions; the drawer is dropped at once instead of
        // sliding out.
        if (quest == null) {
            this.drawerQuest = null;
            return;
        }
        BookLayout.Rect canvas = this.layout.canvas();
        BookLayout.Rect d = this.layout.drawer();
        float eased = easeOut(this.drawerProgress);
        int left = drawerX();

        // Shade the map left of the card as it slides in.
        BookGfx.nextStratum(graphics);
        // The map left of the card is shaded up to alpha 88, scaled by the eased progress, so the
        // shade fades with the slide.
        graphics.enableScissor(canvas.x(), canvas.y(), canvas.right(), canvas.bottom());
        graphics.fill(canvas.x(), canvas.y(), left, canvas.bottom(), BookPaint.alpha(INK, (int) (88f * eased)));
        // The card: shadow, frame, gradient and a state-coloured edge.
        BookPaint.shadowLeft(graphics, left, d.y(), d.h(), 6);
        graphics.fill(left, d.y(), d.right(), d.bottom(), PANEL_EDGE);
        graphics.fillGradient(left + 1, d.y(), d.right(), d.bottom(), 0xFF131C30, 0xFF0B111F);
        // The left stripe uses the state from the graph when the graph holds this exact quest.
        NodeState state = cachedState(quest);
        graphics.fill(left, d.y(), left + 2, d.bottom(), colourOf(state));
        graphics.fill(left + 2, d.y(), d.right(), d.y() + 1, BookPaint.alpha(0xFFFFFF, 32));

        BookLayout.Rect content = drawerContent();
        boolean pointer = !modal && overDrawer(mouseX, mouseY);
        // Hover coordinates of -1 disable tooltips when the pointer is elsewhere; the returned
        // height feeds scrolling.
        this.detailHeight = drawDetail(graphics, quest, content, this.detailScroll,
                pointer ? mouseX : -1, pointer ? mouseY : -1, true, false);
        // The scroll is clamped after drawing, so a height that shrank takes effect from the next
        // frame.
        int max = Math.max(0, this.detailHeight - content.h());
        if (this.detailScroll > max) {
            this.detailScroll = max;
        }
        if (max > 0) {
            int sx = d.right() - 4;
            int sy = d.y() + 20;
            int sh = Math.max(10, d.bottom() - 4 - sy);
            // Example: a 200 px track, 150 px visible and 300 px content give a 100 px thumb; with
            // max scroll 150, a scroll of 75 puts it 50 px down.
            int thumb = Math.max(10, sh * content.h() / Math.max(1, this.detailHeight));
            int off = sy + (sh - thumb) * this.detailScroll / max;
            graphics.fill(sx, sy, sx + 2, sy + sh, BookPaint.alpha(BookPaint.EDGE_HI, 80));
            graphics.fill(sx, off, sx + 2, off + thumb, BookPaint.CYAN);
        }

        BookLayout.Rect close = drawerClose();
        boolean hot = pointer && close.contains(mouseX, mouseY);
        BookPaint.bevel(graphics, close.x(), close.y(), close.w(), close.h(),
                hot ? BookPaint.CYAN : BookPaint.EDGE_HI,
                hot ? 0xFF1B2B45 : BookPaint.PANEL_HI,
                PANEL);
        Glyphs.cross(graphics, close.x() + 3, close.y() + 3, hot ? TITLE : SUBTLE);
        graphics.disableScissor();
        // The tooltip is drawn after the scissor is disabled so it is not clipped to the canvas.
        if (hot) {
            BookGfx.componentTooltip(this, graphics, this.font,
                    List.of(Component.translatable(G + "close")), mouseX, mouseY);
        }
    }

    /**
     * Quest detail: icon header, state chip, origin notes, description, objectives,
     * rewards and prerequisites. Returns the content height. No hover tooltips.
     */
    int drawDetail(GuiGraphicsExtractor graphics, Quest quest, BookLayout.Rect area, int scroll,
                           boolean backHint) {
        // Entry point for the editor: coordinates of -1 and tips off mean no hover work and no
        // tooltips.
        return drawDetail(graphics, quest, area, scroll, -1, -1, false, backHint);
    }

    /**
     * The detail body. {@code tips} enables reward-slot item tooltips and tooltips for
     * truncated objectives and reward chips.
     */
    private int drawDetail(GuiGraphicsExtractor graphics, Quest quest, BookLayout.Rect area, int scroll,
                           int mouseX, int mouseY, boolean tips, boolean backHint) {
        // Lays out the quest's detail from the top, advancing y section by section, and returns
        // the total height; content outside the area is clipped.
        graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
        // Hover tooltips need both tips on and the pointer inside the area.
        boolean pointer = tips && area.contains(mouseX, mouseY);
        int left = area.x() + 4;
        int right = area.right() - 4;
        int width = Math.max(20, right - left);
        // Scrolling shifts the origin up; the height returned is measured from it, so it does not
        // depend on the scroll.
        int originY = area.y() + 4 - scroll;
        int y = originY;
        NodeState state = cachedState(quest);
        int colour = colourOf(state);

        // Icon badge + title + state chip.
        BookPaint.bevel(graphics, left, y, 24, 24, colour, BookPaint.mix(0xFF111B2E, colour, 0.18f), 0xFF0A1120);
        graphics.item(icon(quest.icon()), left + 4, y + 4);
        int tx = left + 30;
        int tw = Math.max(20, right - tx);
        List<FormattedCharSequence> titleLines = this.font.split(QuestText.title(quest), tw);
        // At most two title lines are drawn; further wrapped lines are dropped.
        int shown = Math.min(2, titleLines.size());
        for (int i = 0; i < shown; i++) {
            graphics.text(this.font, titleLines.get(i), tx, y + 1 + i * 10, TITLE, false);
        }
        // The state chip goes right under the title lines shown.
        int chipY = y + 2 + shown * 10;
        BookPaint.chip(graphics, this.font, Component.translatable(stateKey(state)), tx, chipY, colour, tw);
        // The header takes at least 28 px, the 24 px badge plus spacing, or more if the chip
        // reaches lower.
        y = Math.max(y + 28, chipY + 15);

        // Warning when the quest's mod is absent.
        if (quest.modAbsent()) {
            Glyphs.warning(graphics, left, y + 1, WARN);
            // The warning text is indented past its glyph and limited to 3 lines.
            y = paragraph(graphics, Component.translatable(G + "mod_absent", quest.id().getNamespace()),
                    left + 8, y, width - 8, WARN, 3) + 3;
        }
        // A custom quest says who wrote it, and how often it can be repeated.
        if (quest.source() == QuestSource.CUSTOM) {
            Glyphs.pencil(graphics, left, y + 1, COLOUR_IN_PROGRESS);
            graphics.text(this.font, trim(Component.translatable(
                            ClientQuestDefinitions.authoredByMe(quest.id())
                                    ? "gui.neroquests.editor.author.you"
                                    : "gui.neroquests.editor.author.other"), width - 10),
                    left + 10, y, SUBTLE, false);
            y += 12;
            // Null when the quest is not repeatable or its sidecar can't be read, and then no chip
            // is drawn.
            Component repeat = repeatText(quest);
            if (repeat != null) {
                BookPaint.chip(graphics, this.font, repeat, left, y, BookPaint.CYAN, width);
                y += 15;
            }
        }

        if (!quest.description().isEmpty()) {
            graphics.fill(left, y, right, y + 1, BookPaint.alpha(BookPaint.EDGE_HI, 96));
            y += 5;
            // The description has no line limit; the drawer scrolls instead.
            y = paragraph(graphics, QuestText.description(quest), left, y, width, SUBTLE, Integer.MAX_VALUE) + 4;
        }

        // Objective checklist: each objective is a labelled progress row.
        QuestProgress progress = ClientQuestProgress.progress(quest);
        List<ObjectiveSpec> objectives = quest.objectives();
        if (!objectives.isEmpty()) {
            // A complete quest counts every objective as done; otherwise targets below 1 are
            // treated as 1, so a target of 0 still needs a count of 1.
            int done = 0;
            for (int i = 0; i < objectives.size(); i++) {
                // The same rule is used for each row's counter below, so the section tally and the
                // rows agree.
                if (progress.isComplete() || progress.counter(i) >= Math.max(1, objectives.get(i).target())) {
                    done++;
                }
            }
            y = section(graphics, Component.translatable(G + "objectives"),
                    Component.translatable(G + "progress_short", done, objectives.size()), left, right, y);
            for (int i = 0; i < objectives.size(); i++) {
                ObjectiveSpec objective = objectives.get(i);
                int target = Math.max(1, objective.target());
                // Counts are clamped to 0..target, so a counter past its target shows target /
                // target.
                int have = progress.isComplete() ? target : Mth.clamp(progress.counter(i), 0, target);
                boolean met = have >= target;
                ItemStack subject = QuestBookText.objectiveIcon(objective);
                if (subject.isEmpty()) {
                    Glyphs.diamond(graphics, left + 6, y + 6, met ? COLOUR_COMPLETED : colour);
                } else {
                    graphics.item(subject, left, y);
                }
                // The label takes whatever room the counter (and tick) leave.
                Component count = Component.literal(have + " / " + target);
                int cw = this.font.width(count);
                int lx = left + 20;
                int barRight = right;
                // A met row reserves 13 px for the tick, an unmet one 4 px. Example: 200 px from
                // label to edge with a 30 px counter leaves 157 px when met.
                int available = barRight - lx - cw - (met ? 13 : 4);
                Component full = QuestBookText.objective(objective, quest.source());
                // trim returns the same instance when the text fits, so the reference comparison
                // below detects truncation.
                Component describe = trim(full, available);
                graphics.text(this.font, describe, lx, y + 1, met ? SUBTLE : TITLE, false);
                if (met) {
                    Glyphs.check(graphics, barRight - cw - 10, y + 2, COLOUR_COMPLETED);
                }
                graphics.text(this.font, count, barRight - cw, y + 1, met ? COLOUR_COMPLETED : SUBTLE, false);
                int barColour = met ? COLOUR_COMPLETED
                        : state == NodeState.LOCKED ? COLOUR_LOCKED : COLOUR_IN_PROGRESS;
                // The bar spans the full row under the label and counter.
                BookPaint.bar(graphics, lx, y + 12, barRight - lx, 3, (float) have / target, barColour);
                // Hovering a truncated row reveals the full phrase.
                if (pointer && describe != full
                        && mouseX >= lx && mouseX < barRight && mouseY >= y && mouseY < y + 16) {
                    BookGfx.componentTooltip(this, graphics, this.font, List.of(full), mouseX, mouseY);
                }
                // Each objective row takes 19 px.
                y += 19;
            }
            y += 2;
        }

        // Item rewards as slots, then the other rewards as chips.
        List<RewardSpec> rewards = quest.rewards();
        if (!rewards.isEmpty()) {
            y = section(graphics, Component.translatable(G + "rewards"), null, left, right, y);
            // Two passes over the rewards: item rewards become 20 px slots first, and the rest
            // become chips after them.
            int slotX = left;
            boolean rowOpen = false;
            for (RewardSpec reward : rewards) {
                ItemStack slot = QuestBookText.rewardStack(reward);
                if (slot.isEmpty()) {
                    continue;
                }
                // Slots wrap to a new row, 22 px lower, when the next one would pass the right
                // edge.
                if (slotX + 20 > right) {
                    slotX = left;
                    y += 22;
                }
                graphics.fill(slotX, y, slotX + 20, y + 20, BookPaint.EDGE_HI);
                graphics.fillGradient(slotX + 1, y + 1, slotX + 19, y + 19, 0xFF0A101C, 0xFF111A2C);
                graphics.item(slot, slotX + 2, y + 2);
                // Decorations draw stack counts and similar overlays on the slot.
                graphics.itemDecorations(this.font, slot, slotX + 2, y + 2);
                if (pointer && mouseX >= slotX && mouseX < slotX + 20 && mouseY >= y && mouseY < y + 20) {
                    graphics.fill(slotX + 1, y + 1, slotX + 19, y + 19, BookPaint.alpha(0xFFFFFF, 48));
                    BookGfx.itemTooltip(this, graphics, this.font, slot, mouseX, mouseY);
                }
                slotX += 22;
                rowOpen = true;
            }
            // Only add the row height when at least one slot was drawn.
            if (rowOpen) {
                y += 24;
            }
            int chipX = left;
            boolean chipped = false;
            for (RewardSpec reward : rewards) {
                // Exactly the rewards skipped by the slot pass are turned into chips here.
                if (!QuestBookText.rewardStack(reward).isEmpty()) {
                    continue;
                }
                Component text = QuestBookText.reward(reward);
                // Chip colour by reward type: XP green, currency amber, loot table violet,
                // everything else cyan.
                int chipTone = reward instanceof XpReward ? COLOUR_COMPLETED
                        : reward instanceof CurrencyReward ? COLOUR_IN_PROGRESS
                        : reward instanceof LootTableReward ? COLOUR_AVAILABLE : BookPaint.CYAN;
                // A chip is at most the full width; if longer it is cut, and the tooltip shows the
                // full text.
                int cw = Math.min(width, this.font.width(text) + 8);
                // A chip wraps to a new 14 px line only if it is not already first on its line, so
                // an oversized chip never leaves an empty line.
                if (chipX > left && chipX + cw > right) {
                    chipX = left;
                    y += 14;
                }
                // BookPaint.chip returns the width actually painted, which advances the cursor and
                // detects truncation.
                int painted = BookPaint.chip(graphics, this.font, text, chipX, y, chipTone, right - chipX);
                // A chip cut short shows its full text on hover.
                if (pointer && painted < this.font.width(text) + 8
                        && mouseX >= chipX && mouseX < chipX + painted && mouseY >= y && mouseY < y + 11) {
                    BookGfx.componentTooltip(this, graphics, this.font, List.of(text), mouseX, mouseY);
                }
                chipX += painted + 3;
                chipped = true;
            }
            if (chipped) {
                y += 15;
            }
            y += 2;
        }

        // Prerequisites; ones not visible to the player get a question mark instead of an icon.
        List<Identifier> prerequisites = quest.prerequisites();
        if (!prerequisites.isEmpty()) {
            y = section(graphics, Component.translatable(G + "prerequisites"), null, left, right, y);
            for (Identifier id : prerequisites) {
                // Hidden or undefined prerequisites show a question mark and the name from
                // QuestBookText.questName instead of the quest's icon.
                Quest prereq = visibleQuest(id);
                if (prereq == null) {
                    Glyphs.question(graphics, left + 5, y + 4, BookPaint.MUTED);
                    graphics.text(this.font, trim(QuestBookText.questName(id), width - 20),
                            left + 20, y + 4, BookPaint.MUTED, false);
                } else {
                    NodeState pre = cachedState(prereq);
                    graphics.item(icon(prereq.icon()), left, y);
                    graphics.text(this.font, trim(QuestText.title(prereq), width - 30),
                            left + 20, y + 4, pre == NodeState.COMPLETED ? SUBTLE : TITLE, false);
                    graphics.fill(right - 5, y + 6, right - 1, y + 10, colourOf(pre));
                }
                // Each prerequisite row takes 18 px.
                y += 18;
            }
        }

        // Optional hint on how to go back.
        if (backHint) {
            y += 4;
            graphics.text(this.font, Component.translatable(G + "back"), left, y, COLOUR_LOCKED, false);
            y += 11;
        }
        graphics.disableScissor();
        // Content height including the 4 px top and bottom padding.
        return y - originY + 4;
    }

    /** A section heading with an optional right-aligned tail and a rule between them. */
    private int section(GuiGraphicsExtractor graphics, Component label, Component tail,
                        int left, int right, int y) {
        // Returns the y just past the heading, 13 px below it, so callers chain sections.
        graphics.text(this.font, label, left, y, BookPaint.CYAN, false);
        int labelEnd = left + this.font.width(label) + 4;
        int ruleEnd = right;
        if (tail != null) {
            int tw = this.font.width(tail);
            graphics.text(this.font, tail, right - tw, y, BookPaint.MUTED, false);
            ruleEnd = right - tw - 4;
        }
        if (ruleEnd > labelEnd) {
            graphics.fill(labelEnd, y + 4, ruleEnd, y + 5, BookPaint.alpha(BookPaint.CYAN, 64));
        }
        // The rule is drawn only when there is room between the label and the tail.
        return y + 13;
    }

    /**
     * Draws text wrapped to at least 20 px and returns the y after the last line drawn, using the
     * font's line height.
     */
    private int paragraph(GuiGraphicsExtractor graphics, Component text, int left, int y, int width, int colour, int maxLines) {
        List<FormattedCharSequence> lines = this.font.split(text, Math.max(20, width));
        int shown = Math.min(maxLines, lines.size());
        for (int i = 0; i < shown; i++) {
            graphics.text(this.font, lines.get(i), left, y, colour, false);
            y += this.font.lineHeight;
        }
        return y;
    }

    /**
     * The repeat cooldown of a repeatable custom quest, or {@code null}. Reads the
     * {@code _extra} sidecar defensively: a malformed file costs the chip, not the screen.
     */
    private static Component repeatText(Quest quest) {
        // Any runtime failure, from a missing sidecar to a wrongly typed value, is caught and just
        // omits the chip.
        try {
            JsonObject extra = ClientQuestDefinitions.customExtra(quest.id());
            // An absent or false repeatable flag means there is no chip.
            if (!extra.has("repeatable") || !extra.get("repeatable").getAsBoolean()) {
                return null;
            }
            long seconds = extra.has("cooldown_seconds")
                    ? extra.get("cooldown_seconds").getAsLong() : 0L;
            // A missing or negative cooldown becomes 0, and the three parts returned fill the
            // translation.
            long[] when = EditorForms.splitDuration(Math.max(0L, seconds));
            return Component.translatable("gui.neroquests.editor.details.cooldown.human",
                    when[0], when[1], when[2]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void drawToast(GuiGraphicsExtractor graphics) {
        // An expired toast is cleared here when it is next drawn, not in tick.
        if (this.toast == null || System.currentTimeMillis() > this.toastUntil) {
            this.toast = null;
            return;
        }
        BookGfx.nextStratum(graphics);
        BookLayout.Rect content = this.layout.content();
        // The toast is 40 to 320 px wide, centred in the content area.
        int width = Math.max(40, Math.min(320, content.w() - 8));
        List<FormattedCharSequence> lines = this.font.split(this.toast, width - 12);
        int shown = Math.min(3, lines.size());
        // At most three lines, with 7 px of padding in total.
        int height = shown * this.font.lineHeight + 7;
        int x = content.x() + (content.w() - width) / 2;
        // The toast sits 6 px above the content area's bottom edge.
        int y = content.bottom() - height - 6;
        graphics.fill(x - 2, y - 1, x + width + 2, y + height + 3, 0x66000000);
        BookPaint.bevel(graphics, x, y, width, height, BookPaint.CYAN, 0xFF16223A, 0xFF0C1322);
        graphics.fill(x + 1, y + 1, x + 3, y + height - 1, BookPaint.CYAN); // stripe
        for (int i = 0; i < shown; i++) {
            graphics.text(this.font, lines.get(i), x + 7, y + 4 + i * this.font.lineHeight, TITLE, false);
        }
    }

    /** Ellipsis-trim {@code text} to {@code width} pixels, keeping its style. */
    Component trim(Component text, int width) {
        // Zero or negative room returns an empty component instead of a lone ellipsis.
        if (width <= 0) {
            return Component.empty();
        }
        if (this.font.width(text) <= width) {
            return text;
        }
        String ellipsis = "...";
        // Room for the ellipsis is taken first: with 60 px allowed and an ellipsis of 9 px, the
        // text is cut to 51 px.
        String plain = this.font.plainSubstrByWidth(text.getString(), Math.max(0, width - this.font.width(ellipsis)));
        // getString flattens the component, so the result carries the top-level style only.
        return Component.literal(plain + ellipsis).withStyle(text.getStyle());
    }

    List<Component> tooltipFor(Quest quest, NodeState state) {
        // Builds the hover tooltip: title, state, absent-mod note, up to three objective lines, a
        // count of the rest, and a click hint.
        List<Component> tip = new ArrayList<>();
        tip.add(QuestText.title(quest).copy().withStyle(style -> style.withColor(TITLE)));
        tip.add(Component.translatable(stateKey(state))
                .withStyle(style -> style.withColor(colourOf(state))));
        if (quest.modAbsent()) {
            tip.add(Component.translatable(G + "mod_absent", quest.id().getNamespace())
                    .withStyle(style -> style.withColor(WARN)));
        }
        QuestProgress progress = ClientQuestProgress.progress(quest);
        List<ObjectiveSpec> objectives = quest.objectives();
        int shown = 0;
        int hidden = 0;
        for (int i = 0; i < objectives.size(); i++) {
            ObjectiveSpec objective = objectives.get(i);
            int target = Math.max(1, objective.target());
            int have = progress.isComplete() ? target : Mth.clamp(progress.counter(i), 0, target);
            // The counting loop still runs past three, so hidden reports how many objectives were
            // left out.
            if (shown >= 3) {
                hidden++;
                continue;
            }
            tip.add(Component.translatable(G + "line",
                    Component.translatable(G + "objective_line",
                            QuestBookText.objective(objective, quest.source()),
                            Component.literal(have + " / " + target)))
                    .withStyle(style -> style.withColor(have >= target ? COLOUR_COMPLETED : SUBTLE)));
            shown++;
        }
        if (hidden > 0) {
            tip.add(Component.translatable(G + "more_objectives", hidden)
                    .withStyle(style -> style.withColor(BookPaint.MUTED)));
        }
        // The click hint appears only in play mode with the drawer shut, when a click would open
        // the quest.
        if (!this.editMode && !drawerOpen()) {
            tip.add(Component.translatable(G + "click_details").withStyle(style -> style.withColor(BookPaint.MUTED)));
        }
        // A mutable list, so drawGraph can append editor hints to it.
        return tip;
    }

    // Quests behind a closed visibility gate are treated as absent: not drawn, not counted.
    static Quest visibleQuest(Identifier id) {
        // Returns null for undefined quests and for quests whose visibility gate is closed;
        // callers treat both as absent.
        Quest quest = ClientQuestDefinitions.quest(id).orElse(null);
        if (quest == null) {
            return null;
        }
        Optional<Identifier> gate = quest.visibleGate();
        // Quests without a gate are always visible.
        return gate.isPresent() && !ClientGates.isOpen(gate.get()) ? null : quest;
    }

    static NodeState stateOf(Quest quest) {
        // Maps the shared QuestStates result onto the screen's own NodeState one to one, giving it
        // this client's definitions, completion sets, progress and gate checks.
        QuestProgress progress = ClientQuestProgress.progress(quest);
        return switch (QuestStates.stateOf(quest, ClientQuestDefinitions.quests(),
                ClientQuestProgress.ownCompletedQuests(), ClientQuestProgress.serverCompletedQuests(),
                progress, ClientGates::isOpen)) {
            case COMPLETED -> NodeState.COMPLETED;
            case IN_PROGRESS -> NodeState.IN_PROGRESS;
            case AVAILABLE -> NodeState.AVAILABLE;
            case LOCKED -> NodeState.LOCKED;
        };
    }

    /** Cached rows already hold their state: read it instead of re-deriving per frame. */
    private NodeState cachedState(Quest quest) {
        // Uses the state already stored in the graph when it holds this exact Quest object;
        // otherwise derives it afresh.
        if (this.graph != null) {
            int i = this.graph.indexOf(quest.id());
            // The identity check means a quest object replaced by a newer sync is never given a
            // stale stored state.
            if (i >= 0 && this.graph.quests[i] == quest) {
                return this.graph.states[i];
            }
        }
        return stateOf(quest);
    }

    static String stateKey(NodeState state) {
        return switch (state) {
            case COMPLETED -> "gui.neroquests.state.completed";
            case IN_PROGRESS -> "gui.neroquests.state.in_progress";
            case AVAILABLE -> "gui.neroquests.state.available";
            case LOCKED -> "gui.neroquests.state.locked";
        };
    }

    static int colourOf(NodeState state) {
        return switch (state) {
            case COMPLETED -> COLOUR_COMPLETED;
            case IN_PROGRESS -> COLOUR_IN_PROGRESS;
            case AVAILABLE -> COLOUR_AVAILABLE;
            case LOCKED -> COLOUR_LOCKED;
        };
    }

    /** Star field baked once at class load: x, y, brightness triples. */
    private static int[] makeStars(int count) {
        // Fills count triples from a fixed seed, so the sky never changes between runs.
        int[] out = new int[count * 3];
        long state = 0x4E45_524FL; // "NERO"
        for (int i = 0; i < count; i++) {
            // One 64-bit linear congruential step per value.
            state = state * 6364136223846793005L + 1442695040888963407L;
            // The shift leaves 31 non-negative bits, so the remainder lies in 0..511 for
            // positions.
            out[i * 3] = (int) ((state >>> 33) % STAR_TILE);
            state = state * 6364136223846793005L + 1442695040888963407L;
            out[i * 3 + 1] = (int) ((state >>> 33) % STAR_TILE);
            state = state * 6364136223846793005L + 1442695040888963407L;
            // Brightness uses the remainder by 100, giving 0..99.
            out[i * 3 + 2] = (int) ((state >>> 33) % 100);
        }
        return out;
    }

    // ---- input ----

    private boolean graphReady() {
        // The chapter reference check keeps input from using a graph still built for a previous
        // chapter before the next frame rebuilds it.
        return this.graph != null && this.graph.count > 0 && this.graph.chapter == currentChapter();
    }

    private boolean onGraph(double mouseX, double mouseY) {
        // Points over the drawer or a zoom button don't count as on the graph, even inside the
        // canvas.
        return this.layout.canvas().contains(mouseX, mouseY)
                && !overDrawer(mouseX, mouseY) && zoomButtonAt(mouseX, mouseY) < 0;
    }

    private int nodeIndexAt(double mouseX, double mouseY) {
        // Uses the screen positions from the last frame's layoutNodes.
        if (!graphReady() || !onGraph(mouseX, mouseY)) {
            return -1;
        }
        int size = nodeSize();
        // The last hit wins, matching draw order where later nodes paint on top.
        int hit = -1;
        for (int i = 0; i < this.graph.count; i++) {
            if (GraphGeometry.inNode(mouseX, mouseY, this.graph.screenX[i], this.graph.screenY[i], size)) {
                hit = i;
            }
        }
        return hit;
    }

    private int handleIndexAt(double mouseX, double mouseY) {
        if (!graphReady() || !onGraph(mouseX, mouseY)) {
            return -1;
        }
        int size = nodeSize();
        // Unlike nodeIndexAt, the first handle hit is returned.
        for (int i = 0; i < this.graph.count; i++) {
            if (GraphGeometry.inHandle(mouseX, mouseY, this.graph.screenX[i], this.graph.screenY[i], size)) {
                return i;
            }
        }
        return -1;
    }

    /** The prerequisite edge under the cursor, or {@code -1}. Endpoints belong to nodes. */
    private int lineIndexAt(double mouseX, double mouseY) {
        // Returns the first edge whose screen route passes under the cursor.
        if (!graphReady() || !onGraph(mouseX, mouseY)) {
            return -1;
        }
        int size = nodeSize();
        ChapterGraph g = this.graph;
        for (int e = 0; e < g.edgeCount(); e++) {
            int from = g.edgeFrom[e];
            int to = g.edgeTo[e];
            // Near a node the node wins, so a click on an edge's end is not taken as a click on
            // the edge.
            if (GraphGeometry.inNode(mouseX, mouseY, g.screenX[from], g.screenY[from], size)
                    || GraphGeometry.inNode(mouseX, mouseY, g.screenX[to], g.screenY[to], size)) {
                continue;
            }
            if (GraphGeometry.onPolyline(mouseX, mouseY, g.screenRoutes[e])) {
                return e;
            }
        }
        return -1;
    }

    /** Snapped, clamped world cell for a drag whose grip keeps its place under the cursor. */
    private int[] dropCell(double mouseX, double mouseY) {
        // Coordinate limits come from the editor, with CustomLimits values as defaults.
        int lo = this.editor.limit("coord_min", CustomLimits.MIN_COORD);
        int hi = this.editor.limit("coord_max", CustomLimits.MAX_COORD);
        // Subtracting the grip keeps the node's corner where it was relative to the cursor; the
        // result is snapped to a cell and clamped to the limits.
        return new int[] {
                GraphGeometry.snap(this.view.worldX(mouseX - this.dragGrabX), lo, hi),
                GraphGeometry.snap(this.view.worldY(mouseY - this.dragGrabY), lo, hi)
        };
    }

    Set<Long> occupiedCells() {
        // Keys come from the chapter's entries, not from pendingMoves, so cells claimed by
        // unsynced moves are not included.
        Set<Long> occupied = new HashSet<>();
        Chapter chapter = currentChapter();
        if (chapter != null) {
            for (Chapter.Entry entry : chapter.quests()) {
                occupied.add(GraphGeometry.key(entry.x(), entry.y()));
            }
        }
        return occupied;
    }

    /**
     * Records the press and starts a gesture. Widgets get the click first, then the modal overlay,
     * then the drawer and zoom buttons; what remains on the canvas picks a gesture, and most
     * actions run on release.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        // The press point is the reference for the 3 px drag threshold.
        this.pressX = event.x();
        this.pressY = event.y();
        this.dragged = false;
        this.drag = Drag.NONE;
        this.dragQuest = null;

        // A widget that takes the click keeps the gesture at NONE.
        if (super.mouseClicked(event, isDoubleClick)) {
            return true;
        }
        // Clearing focus lets the graph keys work again after clicking away from a text field.
        setFocused(null);

        // While an overlay is open, every click goes to it and nothing reaches the canvas.
        if (this.editor.overlayOpen()) {
            this.editor.overlayClicked(event.x(), event.y(), event.button());
            return true; // modal: the canvas hears nothing until the overlay closes
        }
        // Clicks outside the canvas, and all clicks while the quest editor is open, start no
        // gesture; a tab click is handled on release.
        if (questPanelOpen() || !this.layout.canvas().contains(event.x(), event.y())) {
            return true; // tab clicks are handled on release
        }

        // Clicks on the drawer stay there; only its close button acts.
        if (overDrawer(event.x(), event.y())) {
            // Only button 1 on the close button acts; any other click on the card is swallowed.
            if (event.button() == 1 && drawerClose().contains(event.x(), event.y())) {
                closeDrawer();
            }
            return true;
        }
        // Zoom buttons.
        int zoom = zoomButtonAt(event.x(), event.y());
        if (zoom >= 0) {
            if (event.button() == 1) {
                pressZoom(zoom);
            }
            return true;
        }

        // An open drawer limits the map to panning, so clicking a node can't change the selection
        // underneath it.
        if (drawerOpen()) {
            // With the drawer open the map only pans.
            if (event.button() == 1) {
                this.drag = Drag.PAN;
            }
            return true;
        }

        Chapter chapter = currentChapter();
        // Only custom chapters can be edited, even in edit mode.
        boolean editable = this.editMode && chapter != null && chapter.source() == QuestSource.CUSTOM;

        // Button 3 in edit mode removes the edge under the cursor in an editable chapter, or on a
        // node in a chapter that can't be edited shows why.
        if (this.editMode && event.button() == 3) {
            // This button removes the link under the cursor, or explains why a node is locked.
            int line = editable ? lineIndexAt(event.x(), event.y()) : -1;
            if (line >= 0) {
                // Arguments are the edge's target quest followed by its source quest.
                this.editor.removePrerequisite(this.graph.quests[this.graph.edgeTo[line]].id(),
                        this.graph.quests[this.graph.edgeFrom[line]].id());
            } else if (!editable && nodeIndexAt(event.x(), event.y()) >= 0) {
                // A node in a chapter that can't be edited explains itself with a toast.
                refuseLocked();
            }
            return true;
        }
        // Every button other than 1 stops here without a gesture.
        if (event.button() != 1) {
            return true;
        }

        if (this.editMode) {
            // Handle is tested before node, so a press on a handle that overlaps its node starts a
            // link.
            int handle = handleIndexAt(event.x(), event.y());
            int node = nodeIndexAt(event.x(), event.y());
            // Links need an editable chapter.
            if (handle >= 0 && editable) {
                this.drag = Drag.LINK;
                this.dragQuest = this.graph.quests[handle].id();
                return true;
            }
            if (node >= 0) {
                Identifier hit = this.graph.quests[node].id();
                // Even in an editable chapter a node whose id is not custom is treated as locked.
                if (editable && QuestSource.of(hit) == QuestSource.CUSTOM) {
                    this.drag = Drag.NODE;
                    this.dragQuest = hit;
                    // The grip is the cursor's offset from the node's corner: a press at x 130 on
                    // a node at 120 gives 10.
                    this.dragGrabX = (int) Math.round(event.x()) - this.graph.screenX[node];
                    this.dragGrabY = (int) Math.round(event.y()) - this.graph.screenY[node];
                } else {
                    this.drag = Drag.LOCKED; // dragging it only shows why it can't move
                    this.dragQuest = hit;
                }
                return true;
            }
        }
        // Button 1 on empty canvas, or anywhere in play mode, pans.
        this.drag = Drag.PAN;
        return true;
    }

    /**
     * Toast naming the provider of the current chapter; does nothing without a chapter.
     */
    private void refuseLocked() {
        Chapter chapter = currentChapter();
        if (chapter != null) {
            showToast(Component.translatable("gui.neroquests.editor.locked_drag", providerName(chapter)));
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Without a gesture the drag goes to the widgets.
        if (this.drag == Drag.NONE) {
            return super.mouseDragged(event, dragX, dragY);
        }
        // The threshold is 3 px from the press on either axis, measured from the press point
        // rather than the previous event.
        if (Math.abs(event.x() - this.pressX) > 3.0
                || Math.abs(event.y() - this.pressY) > 3.0) {
            // The check runs before dragged is set, so the locked toast fires once per gesture.
            if (!this.dragged && this.drag == Drag.LOCKED) {
                refuseLocked(); // once per drag
            }
            this.dragged = true;
        }
        // Only panning moves anything during the drag; node moves are previewed from the cursor at
        // draw time and applied on release.
        if (this.drag == Drag.PAN) {
            this.view.panBy(dragX, dragY, true);
            this.interacted = true;
        }
        // A dragged node's drop cell is derived from the cursor at draw time.
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Gesture state is copied and reset before acting, so editor calls that rebuild widgets or
        // start new gestures see a clean state.
        Drag was = this.drag;
        boolean wasDragged = this.dragged;
        Identifier quest = this.dragQuest;
        // Reset here for every button, so releasing any button ends the gesture.
        this.drag = Drag.NONE;
        this.dragged = false;
        this.dragQuest = null;

        // A node press with no movement does nothing; only a real drag moves it.
        if (was == Drag.NODE && wasDragged && quest != null) {
            int[] cell = dropCell(event.x(), event.y());
            this.editor.moveNode(quest, cell[0], cell[1]);
        } else if (was == Drag.LINK && quest != null) {
            // A link ends on the node under the cursor; releasing on the source node itself or on
            // empty space adds nothing.
            int target = nodeIndexAt(event.x(), event.y());
            // addPrerequisite takes the target first, then the quest the link was dragged from.
            if (target >= 0 && !this.graph.quests[target].id().equals(quest)) {
                this.editor.addPrerequisite(this.graph.quests[target].id(), quest);
            } else if (!wasDragged) {
                // A plain click on the handle opens the quest.
                selectQuest(quest);
                // The rebuild makes the quest's widgets appear at once.
                rebuildWidgets();
            }
        } else if (!wasDragged && event.button() == 1 && !this.editor.overlayOpen()) {
            handleClick(event.x(), event.y());
        }
        // Super still receives the release, so widgets finish their own drags.
        return super.mouseReleased(event);
    }

    private void handleClick(double mouseX, double mouseY) {
        // Chapter list.
        for (int row = 0; row < this.layout.tabRows(); row++) {
            // Tab clicks are checked first, anywhere on screen, before the graph.
            int index = this.tabScroll + row;
            if (index >= this.chapters.size()) {
                break;
            }
            if (this.layout.tabRow(row).contains(mouseX, mouseY)) {
                selectChapter(this.chapters.get(index).id());
                rebuildWidgets();
                return;
            }
        }
        // Clicks on the drawer, on zoom buttons or while the quest editor is open don't select
        // nodes.
        if (questPanelOpen() || !onGraph(mouseX, mouseY)) {
            return;
        }
        int node = nodeIndexAt(mouseX, mouseY);
        if (node >= 0) {
            Identifier id = this.graph.quests[node].id();
            // Clicking the quest already shown does nothing, avoiding a rebuild that would reset
            // its scroll.
            if (id.equals(this.selectedQuest)) {
                return; // already showing it
            }
            selectQuest(id);
            // The editor is told before widgets are rebuilt, so its panel can be set up for this
            // quest.
            this.editor.questOpened(id);
            rebuildWidgets();
        } else if (drawerOpen()) {
            // A click on empty canvas closes the drawer.
            closeDrawer();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical sign is used: any upward scroll is step 1, any downward one -1,
        // whatever its size.
        int step = (int) Math.signum(scrollY);
        // Purely horizontal scrolls go straight to the widgets.
        if (step == 0) {
            return scrollChildren(mouseX, mouseY, scrollX, scrollY);
        }
        // With an overlay or the quest editor open, the editor gets the wheel first and widgets
        // get what it declines; the map never zooms then.
        if (this.editor.overlayOpen() || questPanelOpen()) {
            if (this.editor.scrolled(mouseX, mouseY, step)) {
                return true;
            }
            return scrollChildren(mouseX, mouseY, scrollX, scrollY);
        }
        // The tabs first: the wheel scrolls the chapter list there.
        if (this.layout.sidebar().contains(mouseX, mouseY)) {
            // Scrolling up reduces the offset: step 1 moves the list one row towards the top,
            // within 0..max.
            int max = Math.max(0, this.chapters.size() - this.layout.tabRows());
            this.tabScroll = Mth.clamp(this.tabScroll - step, 0, max);
            return true;
        }
        // Over the drawer the wheel scrolls the page and never zooms the map.
        if (overDrawer(mouseX, mouseY)) {
            int max = Math.max(0, this.detailHeight - drawerContent().h());
            // Each notch moves the drawer 12 px, within 0..content height minus visible height.
            this.detailScroll = Mth.clamp(this.detailScroll - step * 12, 0, max);
            return true;
        }
        // Zooms about the cursor, so the point under it stays put.
        if (graphReady() && this.layout.canvas().contains(mouseX, mouseY)) {
            this.view.zoomBy(step, mouseX, mouseY);
            this.interacted = true;
            return true;
        }
        return scrollChildren(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Routes a scroll to the widgets through Screen's own handling.
     */
    private boolean scrollChildren(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** While a text field holds the cursor every key belongs to it. */
    boolean typing() {
        // A focused edit box that can take input, or any multi-line box, means keys go to it
        // instead of the map.
        return (getFocused() instanceof EditBox box && box.canConsumeInput())
                || getFocused() instanceof MultiLineEditBox;
    }

    private boolean graphKeys() {
        // Map keys need no typing, no overlay, no quest editor and at least one chapter.
        return !typing() && !this.editor.overlayOpen() && !questPanelOpen()
                && !this.chapters.isEmpty();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape unwinds one layer per press: editor first, then the open quest, then the book.
        if (event.isEscape()) {
            if (this.editor.escape()) {
                return true;
            }
            if (this.selectedQuest != null) {
                // Esc first closes the open quest, and only then the book.
                closeDrawer();
                return true;
            }
            onClose();
            return true;
        }
        // Enter in a single-line field goes to the editor only when it reports it handled it;
        // otherwise the key falls through.
        if (event.isConfirmation() && getFocused() instanceof EditBox && this.editor.confirm()) {
            // Enter commits an edit, like a form.
            return true;
        }
        // The book's own key closes it unless a field is being typed in.
        if (!typing() && QuestBookKeys.OPEN_QUEST_BOOK.matches(event)) {
            onClose();
            return true;
        }
        if (graphKeys()) {
            // Each pan direction has one fixed key code that works even with a widget focused,
            // plus the matching arrow key only when nothing is focused.
            int key = event.key();
            // The letter keys always pan; the arrow keys only while nothing has focus, so a
            // focused widget keeps its arrow navigation.
            boolean nothingFocused = getFocused() == null;
            if (key == 4 || (nothingFocused && event.isLeft())) {
                this.panLeft = true;
                return true;
            }
            if (key == 7 || (nothingFocused && event.isRight())) {
                this.panRight = true;
                return true;
            }
            if (key == 26 || (nothingFocused && event.isUp())) {
                this.panUp = true;
                return true;
            }
            if (key == 22 || (nothingFocused && event.isDown())) {
                this.panDown = true;
                return true;
            }
            if (key == 46 || key == 87) { // zoom in
                pressZoom(1);
                return true;
            }
            if (key == 45) { // zoom out
                pressZoom(0);
                return true;
            }
            // Fit the chapter.
            if (key == 9 || key == 74) {
                pressZoom(2);
                return true;
            }
            if ((key == 75 || key == 78) && !this.chapters.isEmpty()) { // previous / next chapter
                // Previous and next chapter stop at the list ends; pressing at an end does
                // nothing.
                int next = Mth.clamp(this.selectedChapter + (key == 75 ? -1 : 1), 0, this.chapters.size() - 1);
                if (next != this.selectedChapter) {
                    selectChapter(this.chapters.get(next).id());
                    // The scroll is clamped so the new row is in view. Example: 20 chapters, 8
                    // rows, moving to index 10 from scroll 0 gives a lower bound of 3, so rows
                    // 3..10 show.
                    this.tabScroll = Mth.clamp(this.tabScroll, Math.max(0, next - this.layout.tabRows() + 1),
                            Math.min(next, Math.max(0, this.chapters.size() - this.layout.tabRows())));
                    rebuildWidgets();
                }
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releases are handled whatever the focus or overlay, so a key pressed before the focus
        // changed still stops panning.
        int key = event.key();
        if (key == 4 || event.isLeft()) {
            this.panLeft = false;
        }
        if (key == 7 || event.isRight()) {
            this.panRight = false;
        }
        if (key == 26 || event.isUp()) {
            this.panUp = false;
        }
        if (key == 22 || event.isDown()) {
            this.panDown = false;
        }
        // The release is always passed on, so widgets see key releases too.
        return super.keyReleased(event);
    }
}
