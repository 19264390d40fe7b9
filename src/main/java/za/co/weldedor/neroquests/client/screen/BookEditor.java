/*
 * Draws and runs the quest-content editor inside the quest book screen's content area, as a
 * toolbar, a tabbed quest panel or one modal overlay at a time. Each change to the editor's state
 * is followed by a screen rebuild, which calls init() to rebuild the widgets that fit the current
 * overlay, tab and selection. Forms are laid out as a virtual column: a cursor tracks each row's
 * offset, widgets and text lines are recorded with that offset, and layoutForm maps them to screen
 * positions through the shared scroll value. Edits become payloads sent through ClientEditor, some
 * with result callbacks. Server limits and counts come from an editor summary cached per dataset
 * generation.
 */
package za.co.weldedor.neroquests.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroquests.client.ClientEditor;
import za.co.weldedor.neroquests.client.ClientQuestDefinitions;
import za.co.weldedor.neroquests.custom.CustomLimits;
import za.co.weldedor.neroquests.custom.CustomRules;
import za.co.weldedor.neroquests.network.EditorPayloads;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.QuestText;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.reward.ItemReward;

/**
 * The in-screen content editor. It is not a separate screen: the editor
 * draws into the open board's content area with a chapter toolbar, the quest
 * panel tabs, and overlays for the chapter title prompt, confirmation, the
 * searchable picker and the quest creation wizard.
 *
 * <p>Reward and objective forms convert their fields into definition JSON
 * and send it through {@link ClientEditor}; the client dataset refreshed by
 * the server is the copy the editor reads back.</p>
 */
final class BookEditor {

	/**
	 * Prefix of every translation key the editor uses; helpers append a suffix and its ".tooltip"
	 * or ".hint" variant, so "save" resolves labels under P + "save" and P + "save.tooltip".
	 */
	private static final String P = "gui.neroquests.editor.";

	/**
	 * The owning screen: widgets are registered on it, layout and selection are read from it, and
	 * it is asked to rebuild after each state change.
	 */
	private final QuestBookScreen screen;

	BookEditor(QuestBookScreen screen) {
		this.screen = screen;
	}

	/** Which overlay, if any, is open. */
	enum Overlay {NONE, PROMPT, CONFIRM, PICKER, WIZARD}

	/** The editor tabs, in bar order. */
	enum Tab {
		/**
		 * Constant order matters: each tab button's x and the underline drawn in drawQuestPanel
		 * both come from the ordinal, so reordering constants moves both together. Each key is the
		 * suffix of a "tab." translation key.
		 */
		DETAILS("details"), OBJECTIVES("objectives"), REWARDS("rewards"), PREVIEW("preview");

		final String key;

		Tab(String key) {
			this.key = key;
		}
	}

	/**
	 * Decides whether submitPrompt sends a chapter creation or an update of the current chapter's
	 * title.
	 */
	private enum PromptKind {ADD_CHAPTER, RENAME_CHAPTER}

	/** What a picker chooses for — the registry its browse list enumerates. */
	enum PickerKind {ITEM, ENTITY, DIMENSION, QUEST, CHANNEL}

	/** One labelled option in the searchable picker. */
	private record Option(String value, Component label, ItemStack icon) {
	}

	/** Editor-owned panel content positioned in the scrollable form body. */
	private record Placed(AbstractWidget widget, int baseY) {
	}

	/** Editor-owned body text positioned in the form body. */
	private record FormText(Supplier<Component> text, int x, int baseY, int width, int colour,
							ItemStack icon, Component tooltip) {
	}

	/** Shared objective-form state reused by manual authoring and the wizard. */
	private static final class ObjectiveForm {
		/**
		 * Draft and count text start from the defaults, and reset() puts them back there; the
		 * count stays raw text until objectiveJson parses it on submit.
		 */
		EditorForms.ObjectiveDraft draft = EditorForms.ObjectiveDraft.DEFAULT;
		/**
		 * Raw text, so half-typed values survive rebuilds; an unparsable value is reported only
		 * when the form is submitted.
		 */
		String count = "1";

		void reset() {
			draft = EditorForms.ObjectiveDraft.DEFAULT;
			count = "1";
		}
	}

	/** Shared reward-form state reused by manual authoring and the wizard. */
	private static final class RewardForm {
		/**
		 * Changing the reward type overwrites amount with the new draft's amount, so this default
		 * only holds until the first type change.
		 */
		EditorForms.RewardDraft draft = EditorForms.RewardDraft.DEFAULT;
		/**
		 * Parsed against a per-kind maximum in rewardJson; any text is allowed until then.
		 */
		String amount = "10";

		void reset() {
			draft = EditorForms.RewardDraft.DEFAULT;
			amount = "10";
		}
	}

	// ==== state ============================================================

	private Overlay overlay = Overlay.NONE;
	/**
	 * Selected editor tab; reset() and questOpened return it to DETAILS.
	 */
	private Tab tab = Tab.DETAILS;

	// prompt
	private PromptKind promptKind = PromptKind.ADD_CHAPTER;
	/**
	 * The prompt field's live text, seeded by openPrompt with the chapter's current title when
	 * renaming.
	 */
	private String promptText = "";

	// confirmation
	private Component confirmMessage = Component.empty();
	private Component confirmLabel = Component.empty();
	/**
	 * Action run by the confirm button; a no-op until openConfirm supplies one.
	 */
	private Runnable confirmAction = () -> {
	};

	// picker
	private PickerKind pickerKind = PickerKind.ITEM;
	/**
	 * True only for ITEM and ENTITY pickers, because openPicker masks it; toggling it swaps the
	 * option list between registry ids and "#"-prefixed tag ids.
	 */
	private boolean pickerTags;
	private String pickerQuery = "";
	/**
	 * Receives the chosen value; choose() captures it before closing the picker and calls it
	 * afterwards.
	 */
	private Consumer<String> pickerTarget = value -> {
	};
	/**
	 * Overlay to restore when the picker closes, so a picker opened from the wizard returns to the
	 * wizard and one opened from the quest panel returns to no overlay.
	 */
	private Overlay pickerReturn = Overlay.NONE;
	/**
	 * The form scroll at the moment the picker opened, put back by closePicker so the form reopens
	 * at the same place.
	 */
	private int pickerReturnScroll;
	private int pickerScroll;
	/**
	 * Full enumeration for the current kind and tag mode, rebuilt only on open or a tag toggle,
	 * not on each keystroke.
	 */
	private List<Option> pickerAll = List.of();
	/**
	 * The filtered subset that is drawn, clicked and scrolled; filterPicker limits it to 500
	 * entries.
	 */
	private List<Option> pickerShown = List.of();

	// quest panel forms
	private Identifier draftsFor;
	/**
	 * The draft fields hold unsaved edits for the quest recorded in draftsFor; init reloads them
	 * only when the selection differs from it, so typing survives the many rebuilds that buttons
	 * trigger.
	 */
	private String draftTitle = "";
	private String draftDescription = "";
	private String draftIcon = "";
	private boolean draftRepeatable;
	/**
	 * Cooldown in seconds as text, kept even while the quest is not repeatable so toggling back
	 * restores it.
	 */
	private String draftCooldown = "3600";
	private final ObjectiveForm objectiveForm = new ObjectiveForm();
	/** Index of the objective being edited, or -1 for an add. */
	private int objectiveEditing = -1;
	/**
	 * The reward form only ever adds; there is no reward edit index to match objectiveEditing.
	 */
	private final RewardForm rewardForm = new RewardForm();
	/**
	 * Escrow copies text, read by sendRewards; text that EditorForms.number rejects for the
	 * 0..MAX_ESCROW_COPIES range becomes 0 copies.
	 */
	private String escrowCopies = "1";

	// creation wizard
	private int wizardStep = 1;
	/**
	 * Wizard state: wizardStep is 1 for the name, 2 for the objective and any higher value for the
	 * reward step; wizardChapter is the chapter captured at start, so changing the selection
	 * mid-wizard does not retarget it.
	 */
	private Identifier wizardChapter;
	private String wizardTitle = "";
	private final ObjectiveForm wizardObjective = new ObjectiveForm();
	/**
	 * Objectives queued with "another" on step 2; createWizardQuest sends them first and the
	 * objective still in the form last.
	 */
	private final List<JsonObject> wizardExtra = new ArrayList<>();
	private final RewardForm wizardReward = new RewardForm();
	private String wizardCopies = "1";
	/**
	 * Shows the optional extras: queued objectives on step 2, repeatability and prerequisite on
	 * the reward step. finishWizard sends repeatability and the prerequisite only while this is
	 * on.
	 */
	private boolean wizardMore;
	private boolean wizardRepeatable;
	private String wizardCooldown = "3600";
	private Identifier wizardPrerequisite;
	/**
	 * Id the server returned for the created quest; finishWizard closes without sending anything
	 * when it is null, and it is cleared once the wizard finishes.
	 */
	private Identifier wizardCreated;
	/**
	 * Graph cell picked by GraphGeometry.freeSlot when the wizard opens; the new quest is created
	 * there.
	 */
	private int wizardX;
	private int wizardY;
	/**
	 * True while the CreateQuest request is in flight; it disables the next button and makes
	 * wizardNext ignore repeated presses, including Enter.
	 */
	private boolean busy;

	// round-trips and limits
	private final Set<Identifier> awaiting = new HashSet<>();
	/**
	 * Rectangle of the form being laid out; layoutForm, drawTexts, tooltips and scrolling all read
	 * it, and it stays EMPTY until the first beginForm.
	 */
	private BookLayout.Rect formArea = BookLayout.Rect.EMPTY;
	/**
	 * Shared vertical scroll of the form body, clamped in layoutForm and scrolled; PREVIEW reuses
	 * it for the detail view.
	 */
	private int formScroll;
	/**
	 * Total content height: set by endForm from the cursor, or by drawQuestPanel from the
	 * preview's drawn height.
	 */
	private int formHeight;
	/**
	 * Offset, below the form's top, of the next row; every builder advances it by that row's
	 * height after placing the row's widgets.
	 */
	private int cursor;
	private final List<Placed> placed = new ArrayList<>();
	private final List<FormText> texts = new ArrayList<>();

	/**
	 * Starts at -1 so the first info() call reloads the summary unless the dataset reports that
	 * same generation.
	 */
	private int infoGeneration = -1;
	private JsonObject info = new JsonObject();

	/**
	 * While this is true the screen draws the dimmed overlay and routes clicks, Enter and Escape
	 * through the overlay handlers.
	 */
	boolean overlayOpen() {
		return overlay != Overlay.NONE;
	}

	/** True while a created quest or chapter has not yet arrived in the dataset. */
	boolean awaiting(Identifier id) {
		// Reads the set as it stands; entries are pruned only when info() sees a new dataset
		// generation.
		return awaiting.contains(id);
	}

	/** Drop editor-owned panel state. */
	void reset() {
		// Leaves the draft texts, the wizard state, the picker and the awaiting set in place;
		// setting draftsFor to null makes the next init reload the drafts from the dataset.
		overlay = Overlay.NONE;
		tab = Tab.DETAILS;
		draftsFor = null;
		objectiveEditing = -1;
		objectiveForm.reset();
		rewardForm.reset();
		formScroll = 0;
		busy = false;
	}

	// ==== permissions and limits ============================================

	/** The editor summary, refreshed when the dataset generation changes. */
	private JsonObject info() {
		// The summary and the awaiting set are refreshed together, at most once per generation, so
		// repeated limit lookups while building a form stay cheap.
		int generation = ClientQuestDefinitions.generation();
		if (generation != infoGeneration) {
			infoGeneration = generation;
			info = ClientQuestDefinitions.editorInfo();
			// An awaited quest or chapter has now arrived in the dataset.
			awaiting.removeIf(id -> ClientQuestDefinitions.quest(id).isPresent()
					|| ClientQuestDefinitions.chapter(id).isPresent());
		}
		return info;
	}

	/** One effective limit from the server's summary, default on any gap. */
	int limit(String key, int fallback) {
		// A missing "limits" object, a missing key or a value getAsInt cannot read all fall back;
		// with limits {"max_chapters": 30} the toolbar gets 30, otherwise its fallback of 20.
		try {
			JsonElement limits = info().get("limits");
			if (limits == null || !limits.isJsonObject() || !limits.getAsJsonObject().has(key)) {
				return fallback;
			}
			return limits.getAsJsonObject().get(key).getAsInt();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Long twin of limit, used for the experience and currency caps, which can exceed the int
	 * range.
	 */
	private long limitLong(String key, long fallback) {
		try {
			JsonElement limits = info().get("limits");
			if (limits == null || !limits.isJsonObject() || !limits.getAsJsonObject().has(key)) {
				return fallback;
			}
			return limits.getAsJsonObject().get(key).getAsLong();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Current usage count from the summary's "counts" object, 0 when absent or unreadable; it only
	 * feeds tooltips such as "3 of 20 chapters".
	 */
	private int count(String key) {
		try {
			JsonElement counts = info().get("counts");
			if (counts == null || !counts.isJsonObject() || !counts.getAsJsonObject().has(key)) {
				return 0;
			}
			return counts.getAsJsonObject().get(key).getAsInt();
		} catch (RuntimeException ignored) {
			return 0;
		}
	}

	/**
	 * Whether reward escrow is in effect; a missing flag or one that cannot be read as a boolean
	 * counts as off, hiding the copies fields.
	 */
	private boolean escrow() {
		JsonElement flag = info().get("escrow");
		try {
			return flag != null && flag.getAsBoolean();
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/** The selected quest's definition, or null. */
	private Quest currentQuest() {
		// Null both when nothing is selected and when the selected id has not reached the client
		// dataset yet.
		return screen.selectedQuest == null
				? null
				: ClientQuestDefinitions.quest(screen.selectedQuest).orElse(null);
	}

	// ==== selection ========================================================

	/** Called when a quest is opened; custom quests load their drafts in edit mode. */
	void questOpened(Identifier id) {
		// Loads drafts only for custom quests in edit mode; other quests open without touching the
		// editor's state.
		if (!screen.editMode
				|| QuestSource.of(id) != QuestSource.CUSTOM) {
			return;
		}
		tab = Tab.DETAILS;
		formScroll = 0;
		loadDrafts(id);
	}

	private void loadDrafts(Identifier id) {
		// Form state is cleared before the null check, so a quest that has not arrived yet still
		// starts with empty objective and reward forms.
		Quest quest = ClientQuestDefinitions.quest(id).orElse(null);
		// Reset the forms for the new quest; the awaiting set is left untouched.
		draftsFor = id;
		objectiveEditing = -1;
		objectiveForm.reset();
		rewardForm.reset();
		if (quest == null) {
			draftsFor = null; // not here yet: load again once it arrives
			return;
		}
		// The icon is kept as text so the field can hold an invalid id until saveDetails validates
		// it.
		draftTitle = quest.title();
		draftDescription = quest.description();
		draftIcon = quest.icon().toString();
		JsonObject extra = ClientQuestDefinitions.customExtra(id);
		// Repeatable and cooldown live in the custom extra object, not in Quest; a missing
		// cooldown shows the 3600 default text.
		draftRepeatable = extra.has("repeatable") && extra.get("repeatable").getAsBoolean();
		draftCooldown = extra.has("cooldown_seconds") ? extra.get("cooldown_seconds").getAsString() : "3600";
	}

	// ==== widget construction =============================================

	/** Rebuild every editor-owned widget for the current state. */
	void init() {
		// Forgets the previous build's layout records before any builder runs, so stale widgets
		// are never repositioned by layoutForm.
		placed.clear();
		texts.clear();
		switch (overlay) {
			// With no overlay the editor builds the quest panel when it is open, and the chapter
			// toolbar only when no quest is selected.
			case NONE -> {
				if (screen.questPanelOpen()) {
					// Reloads only when the selection changed, keeping unsaved field edits across
					// rebuilds of the same quest.
					if (!screen.selectedQuest.equals(draftsFor)) {
						loadDrafts(screen.selectedQuest);
					}
					buildQuestPanel();
				} else if (screen.selectedQuest == null) {
					buildToolbar();
				}
			}
			case PROMPT -> buildPrompt();
			case CONFIRM -> buildConfirm();
			case PICKER -> buildPicker();
			case WIZARD -> buildWizard();
		}
	}

	/**
	 * Every editor button is 14 pixels high with a width of at least 8, and is registered with the
	 * screen before being returned.
	 */
	private Button button(Component label, Component tooltip, int x, int y, int w, Runnable action) {
		return screen.add(BookButton.create(
				label, tooltip, x, y, Math.max(8, w), 14, action));
	}

	/**
	 * Convenience overload that derives both the label and its tooltip from one key.
	 */
	private Button button(String key, int x, int y, int w, Runnable action) {
		return button(Component.translatable(P + key),
				Component.translatable(P + key + ".tooltip"), x, y, w, action);
	}

	/**
	 * Builds a 14-pixel field with a length cap of at least 1 and an empty value for null; the
	 * responder writes each keystroke straight back into the draft state.
	 */
	private EditBox field(String key, int x, int y, int w, int max,
						  String value, Consumer<String> onChange) {
		EditBox box = new EditBox(screen.font(), x, y, Math.max(8, w),
				14, Component.translatable(P + key));
		box.setMaxLength(Math.max(1, max));
		box.setValue(value == null ? "" : value);
		box.setResponder(onChange);
		box.setHint(Component.translatable(P + key + ".hint"));
		box.setTooltip(Tooltip.create(Component.translatable(P + key + ".tooltip")));
		return screen.add(box);
	}

	// ==== form layout ======================================================

	/** Start laying out a form: clear the scrollable children, open a column. */
	private void beginForm(BookLayout.Rect area) {
		// Opens a new column: the previous build's records are dropped and the cursor starts 2
		// pixels below the form's top as a margin.
		formArea = area;
		placed.clear();
		texts.clear();
		cursor = 2;
	}

	/**
	 * Only records the widget at the current cursor; callers create it at y 0 because layoutForm
	 * sets the real y, and callers advance the cursor after the row.
	 */
	private <T extends AbstractWidget> T place(T widget) {
		placed.add(new Placed(widget, cursor));
		return widget;
	}

	/**
	 * One unwrapped line, 11 pixels tall, truncated when drawn.
	 */
	private void text(Component text, int colour) {
		textAt(() -> text, formArea.x() + 4, formArea.w() - 8, colour, ItemStack.EMPTY, null);
		cursor += 11;
	}

	private void textAt(Supplier<Component> text, int x, int width, int colour,
						ItemStack icon, Component tooltip) {
		texts.add(new FormText(text, x, cursor, width, colour, icon, tooltip));
	}

	/**
	 * Wraps to the form width minus 8, but never below 20, and shows at most maxLines lines of 10
	 * pixels plus 1 pixel after them. When lines are dropped, each shown line carries the full
	 * text as its tooltip: a hint that wraps to 4 lines with maxLines 2 shows 2 lines, advances
	 * the cursor by 21 and shows the whole hint on hover.
	 */
	private void paragraph(Component text, int colour, int maxLines) {
		List<FormattedCharSequence> lines = screen.font().split(text, Math.max(20, formArea.w() - 8));
		int shown = Math.min(maxLines, lines.size());
		for (int index = 0; index < shown; index++) {
			FormattedCharSequence line = lines.get(index);
			textAt(() -> sequence(line), formArea.x() + 4, formArea.w() - 8, colour,
					ItemStack.EMPTY, shown < lines.size() ? text : null);
			cursor += 10;
		}
		cursor += 1;
	}

	/**
	 * Rebuilds plain text from a wrapped line's code points so the line can be stored as a
	 * Component; styling such as colour is dropped.
	 */
	private static Component sequence(FormattedCharSequence line) {
		StringBuilder out = new StringBuilder();
		line.accept((index, style, codePoint) -> {
			out.appendCodePoint(codePoint);
			return true;
		});
		return Component.literal(out.toString());
	}

	/**
	 * Adds 4 pixels of bottom padding to the content height before positioning.
	 */
	private void endForm() {
		formHeight = cursor + 4;
		layoutForm();
	}

	/**
	 * Clamps the scroll to the overflow and hides any widget not wholly inside the form. With the
	 * form at y 100, height 80, a widget at offset 90 and height 14 sits at 190 and is hidden at
	 * scroll 0; at scroll 24 it sits at 166, ends at 180 and shows.
	 */
	private void layoutForm() {
		int max = Math.max(0, formHeight - formArea.h());
		formScroll = Mth.clamp(formScroll, 0, max);
		for (Placed entry : placed) {
			int y = formArea.y() + entry.baseY() - formScroll;
			entry.widget().setY(y);
			entry.widget().visible = y >= formArea.y() && y + entry.widget().getHeight() <= formArea.bottom();
		}
	}

	// ==== tree toolbar =====================================================

	private void buildToolbar() {
		// Five chapter buttons spaced 18 pixels apart, plus "add quest" right-aligned; all but
		// "add chapter" are active only when the current chapter is custom.
		BookLayout.Rect bar = screen.layout.toolbar();
		Chapter chapter = screen.currentChapter();
		boolean custom = chapter != null && chapter.source() == QuestSource.CUSTOM;
		int step = 18;
		int x = bar.x();
		int chapterCap = limit("max_chapters", 20);
		button(Component.translatable(P + "chapter.add"),
				Component.translatable(P + "chapter.add.tooltip",
						count("chapters"), chapterCap),
				x, bar.y(), BookLayout.TOOL_BUTTON,
				() -> openPrompt(PromptKind.ADD_CHAPTER, ""));
		button("chapter.rename", x + step, bar.y(), BookLayout.TOOL_BUTTON, () -> {
			Chapter current = screen.currentChapter();
			if (current != null) {
				openPrompt(PromptKind.RENAME_CHAPTER, current.title());
			}
		}).active = custom;
		// Position among custom chapters only, so "up" is disabled on the first custom chapter and
		// "down" on the last, whatever stock chapters surround them.
		List<ChapterOrder.Row> customs = customRows();
		int index = indexOf(customs, chapter);
		button("chapter.up", x + 2 * step, bar.y(), BookLayout.TOOL_BUTTON, () -> reorder(-1))
				.active = custom && index > 0;
		button("chapter.down", x + 3 * step, bar.y(), BookLayout.TOOL_BUTTON, () -> reorder(1))
				.active = custom && index >= 0 && index < customs.size() - 1;
		button("chapter.delete", x + 4 * step, bar.y(), BookLayout.TOOL_BUTTON, this::confirmDeleteChapter)
				.active = custom;
		int questCap = limit("max_quests", 500);
		button(Component.translatable(P + "quest.add"),
				Component.translatable(P + "quest.add.tooltip",
						count("quests"), questCap),
				bar.right() - BookLayout.ADD_QUEST_WIDTH, bar.y(), BookLayout.ADD_QUEST_WIDTH, this::startWizard)
				.active = custom;
	}

	/**
	 * Draws a lock and a read-only note for a stock chapter, in the space between the five chapter
	 * buttons (5 × 18 plus a 2-pixel gap) and the "add quest" button.
	 */
	void drawToolbar(GuiGraphicsExtractor graphics) {
		BookLayout.Rect bar = screen.layout.toolbar();
		Chapter chapter = screen.currentChapter();
		if (chapter == null || chapter.source() == QuestSource.CUSTOM) {
			return;
		}
		int x = bar.x() + 18 * 5 + 2;
		int width = bar.right() - BookLayout.ADD_QUEST_WIDTH - 4 - x;
		Glyphs.lock(graphics, x, bar.y() + 4, BookPaint.SUBTLE);
		graphics.text(screen.font(), screen.trim(Component.translatable(
				P + "chapter.read_only"), width - 8), x + 8,
				bar.y() + 3, BookPaint.SUBTLE, false);
	}

	/** The custom chapter rows; stock rows are never touched. */
	private List<ChapterOrder.Row> customRows() {
		// Custom chapters in the screen's order, each with its current order value; this is the
		// list ChapterOrder.move reorders.
		List<ChapterOrder.Row> rows = new ArrayList<>();
		for (Chapter chapter : screen.chapters()) {
			if (chapter.source() == QuestSource.CUSTOM) {
				rows.add(new ChapterOrder.Row(chapter.id(), chapter.source(),
						QuestBookScreen.order(chapter)));
			}
		}
		return rows;
	}

	/**
	 * -1 for a null chapter or one not in the list, which disables both move buttons.
	 */
	private static int indexOf(List<ChapterOrder.Row> rows, Chapter chapter) {
		if (chapter == null) {
			return -1;
		}
		for (int index = 0; index < rows.size(); index++) {
			if (rows.get(index).id().equals(chapter.id())) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Sends one UpdateChapter per change ChapterOrder.move reports, keeping each chapter's title
	 * and icon and giving it the new order; a changed chapter missing from the dataset is skipped,
	 * and no result is awaited.
	 */
	private void reorder(int direction) {
		Chapter chapter = screen.currentChapter();
		List<ChapterOrder.Row> rows = customRows();
		for (ChapterOrder.Change change : ChapterOrder.move(
				rows, indexOf(rows, chapter), direction)) {
			ClientQuestDefinitions.chapter(change.id()).ifPresent(target ->
					ClientEditor.send(id -> new EditorPayloads.UpdateChapter(
							id, target.id(), target.title(), Optional.of(target.icon()),
							change.order()), null));
		}
	}

	/**
	 * The id is captured now, so the confirmed action deletes this chapter even if the selection
	 * changes before the confirm button is pressed.
	 */
	private void confirmDeleteChapter() {
		Chapter chapter = screen.currentChapter();
		if (chapter == null || chapter.source() != QuestSource.CUSTOM) {
			return;
		}
		Identifier id = chapter.id();
		openConfirm(
				Component.translatable(P + "confirm.delete_chapter",
						QuestText.title(chapter), chapter.quests().size()),
				Component.translatable(P + "confirm.delete"),
				() -> ClientEditor.send(request -> new EditorPayloads.DeleteChapter(request, id), null));
	}

	// ==== graph mutations ===================================================

	/**
	 * A custom node moved: record the pending position and send the move.
	 * A rejected move drops the pending position.
	 */
	void moveNode(Identifier quest, int x, int y) {
		// Does nothing when the quest is not in the current chapter or was dropped back on its own
		// cell, so a click without a drag sends nothing.
		Chapter chapter = screen.currentChapter();
		if (chapter == null) {
			return;
		}
		Optional<Chapter.Entry> entry = chapter.entry(quest);
		if (entry.isEmpty()
				|| entry.get().x() == x && entry.get().y() == y) {
			return;
		}
		// The pending position is shown at once; only a failed result removes it, and this method
		// does not clear it after a success.
		screen.pendingMoves.put(quest, new int[]{x, y});
		ClientEditor.send(id -> new EditorPayloads.MoveNode(id, quest, x, y), result -> {
			if (!result.ok()) {
				screen.pendingMoves.remove(quest);
			}
		});
	}

	/** Add a prerequisite unless it is already present, then send the full set. */
	void addPrerequisite(Identifier target, Identifier prerequisite) {
		Quest quest = ClientQuestDefinitions.quest(target).orElse(null);
		if (quest == null) {
			return;
		}
		// A duplicate link is reported instead of being sent.
		if (quest.prerequisites().contains(prerequisite)) {
			screen.showToast(Component.translatable(P + "link.exists"));
			return;
		}
		List<Identifier> next = new ArrayList<>(quest.prerequisites());
		next.add(prerequisite);
		sendPrerequisites(target, next);
	}

	void removePrerequisite(Identifier target, Identifier prerequisite) {
		Quest quest = ClientQuestDefinitions.quest(target).orElse(null);
		if (quest == null) {
			return;
		}
		// Removing an id not in the list leaves it unchanged, but the full list is still sent.
		List<Identifier> next = new ArrayList<>(quest.prerequisites());
		next.remove(prerequisite);
		sendPrerequisites(target, next);
	}

	private void sendPrerequisites(Identifier target, List<Identifier> list) {
		// Lists over the payload cap are refused locally with a toast rather than sent.
		if (list.size() > EditorPayloads.MAX_PREREQUISITES) {
			screen.showToast(Component.translatable(P + "link.cap", EditorPayloads.MAX_PREREQUISITES));
			return;
		}
		// An immutable snapshot for the request lambda, so later edits to the caller's list cannot
		// change what is sent.
		List<Identifier> copy = List.copyOf(list);
		ClientEditor.send(id -> new EditorPayloads.SetPrerequisites(id, target, copy), null);
	}

	// ==== quest panel ======================================================

	private void buildQuestPanel() {
		// The editor tabs sit in the tab row while the quest panel is open.
		BookLayout.Rect tabs = screen.layout.tabs();
		int tabWidth = screen.layout.editorTabWidth();
		int x = tabs.x();
		// Each tab button switches tab and resets the scroll, since one tab's offset means nothing
		// on another.
		for (Tab each : Tab.values()) {
			button(Component.translatable(P + "tab." + each.key),
					Component.translatable(P + "tab." + each.key + ".tooltip"),
					x, tabs.y(), tabWidth, () -> {
						tab = each;
						formScroll = 0;
						screen.rebuild();
					});
			x += tabWidth + 2;
		}
		// Leaving the panel clears the selection; the drafts stay loaded until a different quest
		// is opened.
		button("back", tabs.right() - BookLayout.BACK_WIDTH, tabs.y(), BookLayout.BACK_WIDTH, () -> {
			screen.selectedQuest = null;
			screen.rebuild();
		});

		Quest quest = currentQuest();
		beginForm(screen.layout.form());
		// Until the definition arrives only a loading line is laid out; a later rebuild builds the
		// real form.
		if (quest == null) {
			// Definition not here yet: keep the loading note and let the next
			// rebuild put the panel into place.
			text(Component.translatable(P + "loading"), BookPaint.SUBTLE);
			endForm();
			return;
		}
		switch (tab) {
			case DETAILS -> buildDetails(quest);
			case OBJECTIVES -> buildObjectives(quest);
			case REWARDS -> buildRewards(quest);
			// Preview records no rows; drawQuestPanel replaces formHeight with the height the
			// detail view actually draws.
			case PREVIEW -> cursor = 2; // The player preview renders in the frame.
		}
		endForm();
	}

	private void buildDetails(Quest quest) {
		int x = formArea.x() + 4;
		int w = formArea.w() - 8;
		// Both caps come from the server summary and feed both the labels and the fields' length
		// limits.
		int titleMax = limit("title_max", 64);
		int descriptionMax = limit("description_max", 512);

		text(Component.translatable(P + "details.title_label", titleMax), BookPaint.SUBTLE);
		// The title field is placed at offset 0 inside the column; its row is 16 pixels tall.
		place(field("details.title", x, 0, w, titleMax,
				draftTitle, value -> draftTitle = value));
		cursor += 16;

		text(Component.translatable(P + "details.description_label", descriptionMax), BookPaint.SUBTLE);
		// The description box is 40 pixels tall, so 44 pixels are reserved with its gap.
		MultiLineEditBox description = MultiLineEditBox.builder()
				.setX(x).setY(0)
				.setPlaceholder(Component.translatable(P + "details.description.hint"))
				.build(screen.font(), w, 40, Component.translatable(P + "details.description"));
		description.setCharacterLimit(descriptionMax);
		description.setValue(draftDescription);
		description.setValueListener(value -> draftDescription = value);
		description.setTooltip(Tooltip.create(Component.translatable(P + "details.description.tooltip")));
		place(screen.add(description));
		cursor += 40 + 4;

		text(Component.translatable(P + "details.icon_label"), BookPaint.SUBTLE);
		// The icon field gives up room for two 34-pixel buttons with 2-pixel gaps; with w = 200
		// the field is 128 wide, "pick" starts at x + 130 and "held" at x + 166.
		int small = 34;
		place(field("details.icon", x, 0, w - 2 * (small + 2), EditorPayloads.MAX_ID,
				draftIcon, value -> draftIcon = value));
		place(button("pick", x + w - 2 * small - 2, 0, small,
				() -> openPicker(PickerKind.ITEM, false, value -> draftIcon = value)));
		// Copies the main-hand item's registry id into the icon draft, then rebuilds so the field
		// shows it.
		place(button("held", x + w - small, 0, small, () -> held()
				.ifPresent(stack -> {
					draftIcon = BuiltInRegistries.ITEM
							.getKey(stack.getItem()).toString();
					screen.rebuild();
				})));
		cursor += 18;

		// Two-column split: with w = 200, half is 99, and the right cell starts at x + 101 and is
		// 99 wide.
		int half = (w - 2) / 2;
		place(button(Component.translatable(P + (draftRepeatable
						? "details.repeatable.on" : "details.repeatable.off")),
				Component.translatable(P + "details.repeatable.tooltip"),
				x, 0, half, () -> {
					draftRepeatable = !draftRepeatable;
					screen.rebuild();
				}));
		EditBox cooldown = place(field("details.cooldown", x + half + 2, 0, w - half - 2, 8,
				draftCooldown, value -> draftCooldown = value));
		// The cooldown field locks while the quest is not repeatable, but its text is kept.
		cooldown.setEditable(draftRepeatable);
		cursor += 16;
		// A supplier rather than a fixed Component, so the readable cooldown line follows each
		// keystroke without a rebuild.
		textAt(this::cooldownText, x, w, BookPaint.SUBTLE, ItemStack.EMPTY, null);
		cursor += 12;

		int prerequisiteCap = limit("prerequisites_max", EditorPayloads.MAX_PREREQUISITES);
		text(Component.translatable(P + "details.prerequisites",
				quest.prerequisites().size(), prerequisiteCap), BookPaint.VIOLET);
		// One row per prerequisite: the name is truncated to leave room for a 16-pixel remove
		// button, with the full name as tooltip.
		for (Identifier prerequisite : quest.prerequisites()) {
			Component name = QuestBookText.questName(prerequisite);
			textAt(() -> name, x + 4, w - 24,
					BookPaint.TITLE, ItemStack.EMPTY, name);
			place(button(Component.translatable(P + "remove"),
					Component.translatable(P + "prerequisite.remove.tooltip"),
					x + w - 16, 0, 16,
					() -> removePrerequisite(quest.id(), prerequisite)));
			cursor += 15;
		}
		// A picked value that does not parse as an id is dropped without a toast.
		place(button("prerequisite.add", x, 0, w, () -> openPicker(PickerKind.QUEST, false,
				value -> EditorForms.id(value).ifPresent(id -> addPrerequisite(quest.id(), id)))));
		cursor += 18;

		text(Component.translatable(ClientQuestDefinitions.authoredByMe(quest.id())
				? P + "author.you" : P + "author.other"), BookPaint.SUBTLE);

		place(button("save", x, 0, half, this::saveDetails));
		// The selection is cleared as soon as the delete is sent, without waiting for the server's
		// reply.
		place(button("quest.delete", x + half + 2, 0, w - half - 2,
				() -> openConfirm(
						Component.translatable(P + "confirm.delete_quest",
								QuestText.title(quest)),
						Component.translatable(P + "confirm.delete"),
						() -> {
							Identifier id = quest.id();
							ClientEditor.send(request ->
									new EditorPayloads.DeleteQuest(request, id), null);
							screen.selectedQuest = null;
						})));
		cursor += 16;
	}

	private Component cooldownText() {
		// The parse range is 0 to Integer.MAX_VALUE; the invalid message quotes the server's
		// cooldown bounds, which the parse here does not apply.
		Optional<Long> seconds = EditorForms.number(draftCooldown, 0, Integer.MAX_VALUE);
		if (!draftRepeatable) {
			return Component.translatable(P + "details.not_repeatable");
		}
		if (seconds.isEmpty()) {
			return Component.translatable(P + "details.cooldown.invalid",
					limit("cooldown_min", CustomLimits.MIN_COOLDOWN_SECONDS),
					limit("cooldown_max", CustomLimits.MAX_COOLDOWN_SECONDS));
		}
		// splitDuration returns three parts, passed in order to the readable cooldown text.
		long[] parts = EditorForms.splitDuration(seconds.get());
		return Component.translatable(P + "details.cooldown.human",
				parts[0], parts[1], parts[2]);
	}

	/**
	 * Up to two independent requests: one for title, description and icon, one for repeatability;
	 * a malformed non-blank icon id aborts both before anything is sent.
	 */
	private void saveDetails() {
		Quest quest = currentQuest();
		if (quest == null) {
			return;
		}
		Identifier id = quest.id();
		boolean sent = false;

		Optional<Identifier> icon = EditorForms.id(draftIcon);
		if (!draftIcon.isBlank() && icon.isEmpty()) {
			screen.showToast(Component.translatable(P + "form.bad_id", draftIcon));
			return;
		}
		// Clipped to the payload caps before comparing, so text over the cap compares and is sent
		// clipped.
		String title = clip(draftTitle, EditorPayloads.MAX_TITLE);
		String description = clip(draftDescription, EditorPayloads.MAX_DESCRIPTION);
		// A blank icon keeps the current icon for the comparison, and is sent as an empty Optional
		// when another detail changed.
		if (!title.equals(quest.title()) || !description.equals(quest.description())
				|| !icon.orElse(quest.icon()).equals(quest.icon())) {
			ClientEditor.send(request ->
					new EditorPayloads.UpdateQuest(request, id, title, description, icon), null);
			sent = true;
		}

		JsonObject extra = ClientQuestDefinitions.customExtra(id);
		boolean wasRepeatable = extra.has("repeatable") && extra.get("repeatable").getAsBoolean();
		// Unreadable or missing cooldown text counts as 0 on both sides. Toggling repeatable on
		// with "7200" sends (true, 7200); a cooldown change on a non-repeatable quest is not sent.
		int wasCooldown = extra.has("cooldown_seconds")
				? extra.get("cooldown_seconds").getAsInt() : 0;
		int cooldown = EditorForms.number(draftCooldown, 0, Integer.MAX_VALUE)
				.map(Long::intValue).orElse(0);
		if (draftRepeatable != wasRepeatable
				|| draftRepeatable && cooldown != wasCooldown) {
			boolean repeatable = draftRepeatable;
			ClientEditor.send(request -> new EditorPayloads.SetRepeatable(
					request, id, repeatable, cooldown), null);
			sent = true;
		}

		// When neither request was sent, a toast says there was nothing to save.
		if (!sent) {
			screen.showToast(Component.translatable(P + "nothing_to_save"));
		}
	}

	// ==== objectives ========================================================

	private void buildObjectives(Quest quest) {
		int x = formArea.x() + 4;
		int w = formArea.w() - 8;
		List<ObjectiveSpec> objectives = quest.objectives();
		// The header shows current count against the server's objective cap.
		text(Component.translatable(P + "objectives.count",
				objectives.size(), limit("max_objectives", CustomLimits.MAX_OBJECTIVES)), BookPaint.VIOLET);

		// Each row captures its index in "at" for its edit and remove buttons; the row being
		// edited is drawn in amber.
		for (int index = 0; index < objectives.size(); index++) {
			int at = index;
			Component line = QuestBookText.objective(objectives.get(index), QuestSource.CUSTOM);
			textAt(() -> line, x + 2, w - 40, at == objectiveEditing
							? BookPaint.AMBER : BookPaint.TITLE, ItemStack.EMPTY, line);
			// Loads the objective into the shared form; when EditorForms.draftOf cannot express
			// the objective, nothing happens.
			place(button(Component.translatable(P + "edit"),
					Component.translatable(P + "objective.edit.tooltip"),
					x + w - 34, 0, 16, () -> EditorForms.draftOf(objectives.get(at))
							.ifPresent(draft -> {
								objectiveForm.draft = draft;
								objectiveForm.count = Integer.toString(draft.count());
								objectiveEditing = at;
								screen.rebuild();
							})));
			// Removes by index from a JSON copy of the current list; the form is not reset.
			place(button(Component.translatable(P + "remove"),
					Component.translatable(P + "objective.remove.tooltip"),
					x + w - 16, 0, 16,
					() -> sendObjectives(quest, EditorForms.without(
							EditorForms.objectivesJson(objectives), at), false)));
			cursor += 15;
		}
		cursor += 2;

		text(objectiveEditing >= 0
						? Component.translatable(P + "objective.editing",
						objectiveEditing + 1)
						: Component.translatable(P + "objective.adding"),
				BookPaint.VIOLET);
		objectiveFormWidgets(objectiveForm, x, w);
		int half = (w - 2) / 2;
		place(button(objectiveEditing >= 0 ? "objective.update" : "objective.add",
				x, 0, half, () -> submitObjective(quest)));
		place(button("clear", x + half + 2, 0, w - half - 2, () -> {
			objectiveForm.reset();
			objectiveEditing = -1;
			screen.rebuild();
		}));
		cursor += 16;
	}

	/** Send the objective collection with the form folded in, bounded first. */
	private void submitObjective(Quest quest) {
		// objectiveEditing is -1 when adding and the edited row's index when updating, so one call
		// covers both cases.
		Optional<JsonObject> json = objectiveJson(objectiveForm);
		if (json.isEmpty()) {
			return;
		}
		JsonArray list = EditorForms.with(EditorForms.objectivesJson(quest.objectives()),
				objectiveEditing, json.get());
		sendObjectives(quest, list, true);
	}

	/**
	 * The serialized list length is checked against the payload cap before sending. Only a
	 * successful submit clears the form, and rebuildIfOpen is used because the screen may have
	 * closed before the reply.
	 */
	private void sendObjectives(Quest quest, JsonArray list, boolean resetForm) {
		String body = list.toString();
		if (body.length() > EditorPayloads.MAX_JSON) {
			screen.showToast(Component.translatable(P + "form.too_big"));
			return;
		}
		Identifier id = quest.id();
		ClientEditor.send(request -> new EditorPayloads.SetObjectives(request, id, body),
				result -> {
					if (result.ok() && resetForm) {
						objectiveForm.reset();
						objectiveEditing = -1;
						screen.rebuildIfOpen();
					}
				});
	}

	private Optional<JsonObject> objectiveJson(ObjectiveForm form) {
		EditorForms.ObjectiveDraft draft = form.draft;
		// Only counted kinds parse the count text, as a whole number within MIN_COUNT..MAX_COUNT;
		// other kinds send the draft without reading it.
		if (draft.kind().counted()) {
			Optional<Long> count = EditorForms.number(form.count, EditorForms.MIN_COUNT,
					EditorForms.MAX_COUNT);
			if (count.isEmpty()) {
				screen.showToast(Component.translatable(P + "form.bad_count",
						EditorForms.MIN_COUNT, EditorForms.MAX_COUNT));
				return Optional.empty();
			}
			draft = draft.withCount(count.get().intValue());
		}
		Optional<JsonObject> json = EditorForms.objectiveJson(draft);
		if (json.isEmpty()) {
			// A label kind failing conversion gets the missing-label message, every other kind the
			// bad-target message.
			screen.showToast(Component.translatable(draft.kind().target() == EditorForms.Target.LABEL
					? P + "form.no_label" : P + "form.bad_target"));
		}
		return json;
	}

	/**
	 * Shared by the objectives tab and wizard step 2; each toggle edits the form object passed in,
	 * so the two forms never share state.
	 */
	private void objectiveFormWidgets(ObjectiveForm form, int x, int w) {
		EditorForms.ObjectiveKind kind = form.draft.kind();
		place(button(Component.translatable(P + "objective.type",
						Component.translatable(kind.key())),
				Component.translatable(P + "objective.type.tooltip"),
				x, 0, w, () -> {
					// The type button cycles through kinds with kind.next() and rebuilds, since
					// each kind needs different fields.
					form.draft = form.draft.withKind(kind.next());
					screen.rebuild();
				}));
		cursor += 16;

		EditorForms.Target target = kind.target();
		// Label kinds take free text capped by label_max; every other target takes an id field
		// with optional tag and picker buttons.
		if (target == EditorForms.Target.LABEL) {
			place(field("objective.label", x, 0, w, limit("label_max", 64),
					form.draft.target(), value -> form.draft = form.draft.withTarget(value)));
		} else {
			PickerKind picker = pickerFor(target);
			// Room for the buttons: 36 pixels for the picker and 18 for the tag toggle, so a
			// taggable target with a picker reserves 54, the tag button sits at x + w - 54 and the
			// picker at x + w - 36.
			int buttons = (picker != null ? 36 : 0) + (target.taggable() ? 18 : 0);
			place(field("objective.target." + target.name().toLowerCase(Locale.ROOT),
					x, 0, w - buttons, EditorPayloads.MAX_ID, form.draft.target(),
					value -> form.draft = form.draft.withTarget(value)));
			int bx = x + w - buttons;
			if (target.taggable()) {
				// Toggles a leading "#" on the trimmed target, so "minecraft:logs" becomes
				// "#minecraft:logs" and back.
				place(button("tag", bx, 0, 16, () -> {
					String value = form.draft.target().trim();
					form.draft = form.draft.withTarget(value.startsWith("#")
							? value.substring(1) : "#" + value);
					screen.rebuild();
				}));
				bx += 18;
			}
			if (picker != null) {
				// The picker opens in tag mode when the target already starts as a tag.
				place(button("pick", bx, 0, 34, () -> openPicker(picker, EditorForms.isTag(form.draft.target()),
						value -> form.draft = form.draft.withTarget(value))));
			}
		}
		cursor += 16;

		// COLLECT_ITEM shows a count field even when it is not a counted kind, and splits the row
		// with the consume toggle; the count field takes at most 7 characters.
		if (kind.counted() || kind == EditorForms.ObjectiveKind.COLLECT_ITEM) {
			int half = (w - 2) / 2;
			place(field("objective.count", x, 0,
					kind == EditorForms.ObjectiveKind.COLLECT_ITEM ? half : w, 7,
					form.count, value -> form.count = value));
			if (kind == EditorForms.ObjectiveKind.COLLECT_ITEM) {
				place(button(Component.translatable(P + (form.draft.consume()
								? "objective.consume.on" : "objective.consume.off")),
						Component.translatable(P + "objective.consume.tooltip"),
						x + half + 2, 0, w - half - 2, () -> {
							form.draft = form.draft.withConsume(!form.draft.consume());
							screen.rebuild();
						}));
			}
			cursor += 16;
		}
		// Each kind has its own hint key, shown in at most 2 lines with the rest in a tooltip.
		paragraph(Component.translatable(P + "objective_hint." + kind.path()),
				BookPaint.SUBTLE, 2);
	}

	/**
	 * Targets without a browsable list map to null and get no picker button; the exhaustive switch
	 * stops compiling when a Target constant is added.
	 */
	private static PickerKind pickerFor(EditorForms.Target target) {
		return switch (target) {
			case ITEM -> PickerKind.ITEM;
			case ENTITY -> PickerKind.ENTITY;
			case DIMENSION -> PickerKind.DIMENSION;
			case QUEST -> PickerKind.QUEST;
			case CHANNEL -> PickerKind.CHANNEL;
			case STRUCTURE, GATE, LABEL -> null;
		};
	}

	// ==== rewards ===========================================================

	private void buildRewards(Quest quest) {
		int x = formArea.x() + 4;
		int w = formArea.w() - 8;
		List<RewardSpec> rewards = quest.rewards();
		// Header line for the list of current rewards.
		text(Component.translatable(P + "rewards.receives"), BookPaint.VIOLET);

		// An empty quest shows a "none" line instead of an empty list.
		if (rewards.isEmpty()) {
			text(Component.translatable(P + "rewards.none"), BookPaint.SUBTLE);
		}
		for (int index = 0; index < rewards.size(); index++) {
			int at = index;
			RewardSpec reward = rewards.get(index);
			Component line = QuestBookText.reward(reward);
			// Item rewards show their item icon, so their rows are 18 pixels tall instead of 15.
			ItemStack icon = reward instanceof ItemReward item
					? QuestBookText.icon(item.item()) : ItemStack.EMPTY;
			textAt(() -> line, x + 2, w - 22,
					BookPaint.TITLE, icon, line);
			// Removing resends the list minus this index, with the escrow copies text as it
			// stands.
			place(button(Component.translatable(P + "remove"),
					Component.translatable(P + "reward.remove.tooltip"),
					x + w - 16, 0, 16,
					() -> sendRewards(quest, EditorForms.without(
							EditorForms.rewardsJson(rewards), at), escrowCopies, false)));
			cursor += rewards.get(index) instanceof ItemReward ? 18 : 15;
		}

		// Totals over the current rewards, compared with the server caps; a line turns to the
		// warning colour when any value on it is over, such as 10 stacks against a cap of 9.
		EditorForms.Totals totals = EditorForms.totals(rewards);
		int maxRewards = limit("max_rewards", CustomLimits.MAX_REWARDS);
		int maxStacks = limit("max_stacks", 9);
		long maxXp = limitLong("max_xp", 500);
		long maxCurrency = limitLong("max_currency", 1000);
		text(Component.translatable(P + "rewards.totals",
				totals.rewards(), maxRewards, totals.stacks(), maxStacks),
				totals.rewards() <= maxRewards && totals.stacks() <= maxStacks
						? BookPaint.SUBTLE : BookPaint.WARN);
		text(Component.translatable(P + "rewards.totals2",
				totals.xp(), maxXp, totals.currency(), maxCurrency),
				totals.xp() <= maxXp && totals.currency() <= maxCurrency
						? BookPaint.SUBTLE : BookPaint.WARN);

		// With escrow on, shows how many copies are held and offers a deposit, which resends the
		// current rewards unchanged together with the copies field.
		if (escrow()) {
			JsonObject extra = ClientQuestDefinitions.customExtra(quest.id());
			int held = extra.has("escrow_copies") ? extra.get("escrow_copies").getAsInt() : 0;
			paragraph(Component.translatable(P + "rewards.escrow", held), BookPaint.AMBER, 3);
			int half = (w - 2) / 2;
			place(field("rewards.copies", x, 0, half, 3,
					escrowCopies, value -> escrowCopies = value));
			place(button("rewards.deposit", x + half + 2, 0, w - half - 2,
					() -> sendRewards(quest, EditorForms.rewardsJson(rewards), escrowCopies, false)));
			cursor += 18;
		}

		text(Component.translatable(P + "reward.adding"), BookPaint.VIOLET);
		rewardFormWidgets(rewardForm, x, w);
		// Index -1 appends the new reward; the reward is sent only if rewardJson accepts the form.
		place(button("reward.add", x, 0, w, () -> rewardJson(rewardForm)
				.ifPresent(json -> sendRewards(quest,
						EditorForms.with(EditorForms.rewardsJson(rewards), -1, json), escrowCopies, true))));
		cursor += 16;
	}

	private void sendRewards(Quest quest, JsonArray list, String copiesText, boolean resetForm) {
		String body = list.toString();
		if (body.length() > EditorPayloads.MAX_JSON) {
			screen.showToast(Component.translatable(P + "form.too_big"));
			return;
		}
		// Copies text outside 0..MAX_ESCROW_COPIES, or not a number, is sent as 0.
		int copies = EditorForms.number(copiesText, 0, CustomLimits.MAX_ESCROW_COPIES).map(Long::intValue).orElse(0);
		Identifier id = quest.id();
		ClientEditor.send(request -> new EditorPayloads.SetRewards(request, id, body, copies),
				result -> {
					if (result.ok() && resetForm) {
						rewardForm.reset();
						screen.rebuildIfOpen();
					}
				});
	}

	private Optional<JsonObject> rewardJson(RewardForm form) {
		EditorForms.RewardDraft draft = form.draft;
		if (draft.kind().hasAmount()) {
			// The maximum depends on the kind: the item stack cap, the summary's experience or
			// currency caps, or exactly 1 for a loot table.
			long max = switch (draft.kind()) {
				case ITEM -> CustomRules.MAX_ITEM_COUNT;
				case XP -> limitLong("max_xp", 500);
				case CURRENCY -> limitLong("max_currency", 1000);
				case LOOT_TABLE -> 1;
			};
			// The range is 1..max(1, max), so a cap of 0 in the summary still accepts 1. With
			// max_xp 500, "600" shows the bad-amount toast with 1 and 500.
			Optional<Long> amount = EditorForms.number(form.amount, 1, Math.max(1, max));
			if (amount.isEmpty()) {
				screen.showToast(Component.translatable(P + "form.bad_amount", 1, max));
				return Optional.empty();
			}
			draft = draft.withAmount(amount.get());
		}
		// A draft that cannot be converted, such as one with a bad id, shows the bad-target toast
		// and yields an empty result.
		Optional<JsonObject> json = EditorForms.rewardJson(draft);
		if (json.isEmpty()) {
			screen.showToast(Component.translatable(P + "form.bad_target"));
		}
		return json;
	}

	private void rewardFormWidgets(RewardForm form, int x, int w) {
		EditorForms.RewardKind kind = form.draft.kind();
		place(button(Component.translatable(P + "reward.type",
						Component.translatable(kind.key())),
				Component.translatable(P + "reward.type.tooltip"),
				x, 0, w, () -> {
					// Cycling the type also resets the amount text to the new draft's amount, so
					// an experience amount is not carried over as an item count.
					form.draft = form.draft.withKind(kind.next());
					form.amount = Long.toString(form.draft.amount());
					screen.rebuild();
				}));
		cursor += 16;

		if (kind.hasId()) {
			boolean item = kind == EditorForms.RewardKind.ITEM;
			// Items reserve 72 pixels for the pick and held buttons, 34 wide each; other id kinds
			// use the full width.
			int buttons = item ? 72 : 0;
			place(field("reward.id." + kind.path(), x, 0, w - buttons, EditorPayloads.MAX_ID,
					form.draft.id(), value -> form.draft = form.draft.withId(value)));
			if (item) {
				place(button("pick", x + w - 70, 0, 34,
						() -> openPicker(PickerKind.ITEM, false,
								value -> form.draft = form.draft.withId(value))));
				place(button("held", x + w - 34, 0, 34, () -> held()
						.ifPresent(stack -> {
							form.draft = form.draft.withId(BuiltInRegistries.ITEM
									.getKey(stack.getItem()).toString());
							// Takes the held stack's count as the amount, capped at
							// MAX_ITEM_COUNT.
							form.amount = Integer.toString(Math.min(CustomRules.MAX_ITEM_COUNT, stack.getCount()));
							screen.rebuild();
						})));
			}
			cursor += 16;
		}
		if (kind.hasAmount()) {
			// Amount fields take at most 7 characters and are parsed only on submit.
			place(field("reward.amount." + kind.path(), x, 0, w, 7,
					form.amount, value -> form.amount = value));
			cursor += 16;
		}
		paragraph(Component.translatable(P + "reward_hint." + kind.path()),
				BookPaint.SUBTLE, 2);
	}

	/**
	 * No player or an empty main hand shows a toast and yields empty, so callers only act on a
	 * real stack.
	 */
	private Optional<ItemStack> held() {
		LocalPlayer player = screen.minecraft().player;
		ItemStack stack = player == null ? ItemStack.EMPTY : player.getMainHandItem();
		if (stack.isEmpty()) {
			screen.showToast(Component.translatable(P + "held.empty"));
			return Optional.empty();
		}
		return Optional.of(stack);
	}

	// ==== quest panel drawing ==============================================

	void drawQuestPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		BookLayout.Rect tabs = screen.layout.tabs();
		int tabWidth = screen.layout.editorTabWidth();
		// The underline follows the tab's ordinal: with tabs 40 wide, REWARDS (ordinal 2) starts
		// 84 pixels into the tab row.
		int x = tabs.x() + tab.ordinal() * (tabWidth + 2);
		graphics.fill(x, tabs.bottom(), x + tabWidth, tabs.bottom() + 2,
				BookPaint.VIOLET);

		BookLayout.Rect form = screen.layout.form();
		QuestBookScreen.frame(graphics, form);
		Quest quest = currentQuest();
		if (tab == Tab.PREVIEW && quest != null) {
			// The player-facing preview is the quest panel itself, edits
			// disabled in place.
			formHeight = screen.drawDetail(graphics, quest, form, formScroll, false) + 12;
			return;
		}
		drawTexts(graphics);
	}

	private void drawTexts(GuiGraphicsExtractor graphics) {
		BookLayout.Rect area = formArea;
		// Clipped to the form so partly scrolled lines cannot spill out of it.
		graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
		for (FormText line : texts) {
			int y = area.y() + line.baseY() - formScroll;
			// Skips lines wholly above or below the form, using the 9-pixel line height.
			if (y + 9 < area.y() || y > area.bottom()) {
				continue;
			}
			int x = line.x();
			int width = line.width();
			// An icon shifts the text 18 pixels right and narrows it by the same amount, and the
			// text moves 5 pixels down instead of 2 to sit beside the icon.
			if (!line.icon().isEmpty()) {
				graphics.item(line.icon(), x, y);
				x += 18;
				width -= 18;
			}
			graphics.text(screen.font(), screen.trim(line.text().get(), width),
					x, line.icon().isEmpty() ? y + 2 : y + 5,
					line.colour(), false);
		}
		graphics.disableScissor();
	}

	void drawAfterWidgets(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// Only the quest panel's form areas show line tooltips, and not in preview, where the
		// detail view has its own drawing.
		if (!screen.questPanelOpen() || tab == Tab.PREVIEW
				|| !formArea.contains(mouseX, mouseY)) {
			return;
		}
		for (FormText line : texts) {
			int y = formArea.y() + line.baseY() - formScroll;
			if (line.tooltip() != null && mouseX >= line.x() && mouseX < line.x() + line.width()
					&& mouseY >= y && mouseY < y + 12) {
				BookGfx.tooltip(screen, graphics, screen.font(),
						screen.font().split(line.tooltip(), 220), mouseX, mouseY);
				break;
			}
		}
	}

	// ==== prompt ============================================================

	private void openPrompt(PromptKind kind, String initial) {
		promptKind = kind;
		// A null initial text becomes empty.
		promptText = initial == null ? "" : initial;
		overlay = Overlay.PROMPT;
		screen.rebuild();
	}

	private void buildPrompt() {
		BookLayout.Rect modal = screen.layout.modal();
		// The title length follows the server's title_max, with 64 when absent.
		EditBox box = field("prompt.chapter_title", modal.x() + 4, modal.y() + 16,
				modal.w() - 8, limit("title_max", 64), promptText, value -> promptText = value);
		// Two equal buttons with a 2-pixel gap and 4-pixel margins fill the modal width.
		int half = (modal.w() - 10) / 2;
		button("ok", modal.x() + 4, modal.bottom() - 18, half, this::submitPrompt);
		button("cancel", modal.x() + 6 + half, modal.bottom() - 18, half, this::closeOverlay);
		screen.focus(box);
	}

	private void submitPrompt() {
		// Title is trimmed and clipped; a blank title is still sent and left to the server to
		// judge.
		String title = clip(promptText.trim(), EditorPayloads.MAX_TITLE);
		if (promptKind == PromptKind.ADD_CHAPTER) {
			ClientEditor.send(request -> new EditorPayloads.CreateChapter(
					request, title, Optional.empty()), result -> {
				// On success the new chapter is selected right away and its id waits in the
				// awaiting set until the dataset contains it.
				if (result.ok() && result.id().isPresent()) {
					awaiting.add(result.id().get());
					screen.selectChapter(result.id().get());
					screen.rebuildIfOpen();
				}
			});
		} else {
			Chapter chapter = screen.currentChapter();
			if (chapter != null) {
				// A rename keeps the chapter's icon and order, changing only the title.
				ClientEditor.send(request -> new EditorPayloads.UpdateChapter(
						request, chapter.id(), title, Optional.of(chapter.icon()),
						QuestBookScreen.order(chapter)), null);
			}
		}
		// The overlay closes without waiting for the reply.
		closeOverlay();
	}

	// ==== confirmation ======================================================

	private void openConfirm(Component message, Component label, Runnable action) {
		confirmMessage = message;
		confirmLabel = label;
		confirmAction = action;
		overlay = Overlay.CONFIRM;
		screen.rebuild();
	}

	private void buildConfirm() {
		BookLayout.Rect modal = screen.layout.modal();
		int half = (modal.w() - 10) / 2;
		Button yes = button(confirmLabel, Component.translatable(P + "confirm.tooltip"),
				modal.x() + 4, modal.bottom() - 18, half, () -> {
					// The action is read and the overlay cleared before running it, so an action
					// that opens another overlay keeps it, and the rebuild afterwards shows that
					// result.
					Runnable action = confirmAction;
					overlay = Overlay.NONE;
					action.run();
					screen.rebuild();
				});
		button("cancel", modal.x() + 6 + half, modal.bottom() - 18, half, this::closeOverlay);
		// Focus lands on the confirm button, not cancel.
		screen.focus(yes);
	}

	private void closeOverlay() {
		overlay = Overlay.NONE;
		screen.rebuild();
	}

	// ==== picker ============================================================

	private void openPicker(PickerKind kind, boolean tags, Consumer<String> target) {
		// The return overlay and scroll are saved first so closePicker can restore the exact form
		// the picker came from.
		pickerReturn = overlay;
		pickerReturnScroll = formScroll;
		pickerKind = kind;
		// Tag mode is forced off for kinds without tags, whatever the caller asked for.
		pickerTags = tags && (kind == PickerKind.ITEM || kind == PickerKind.ENTITY);
		pickerTarget = target;
		pickerQuery = "";
		pickerScroll = 0;
		pickerAll = options(kind, pickerTags);
		filterPicker();
		overlay = Overlay.PICKER;
		screen.rebuild();
	}

	/** The virtual-list rectangle below the search row. */
	private BookLayout.Rect pickerList() {
		BookLayout.Rect area = screen.layout.content();
		// The list starts 32 pixels below the content top, under the title and the search row, and
		// keeps 2 pixels of margin at the bottom.
		return new BookLayout.Rect(area.x() + 2, area.y() + 32,
				area.w() - 4, Math.max(0, area.h() - 34));
	}

	private int pickerRowHeight() {
		// Item rows without tags and quest rows carry an 18-pixel icon; all other rows are 11
		// pixels tall.
		return (pickerKind == PickerKind.ITEM && !pickerTags)
				|| pickerKind == PickerKind.QUEST ? 18 : 11;
	}

	private void buildPicker() {
		BookLayout.Rect area = screen.layout.content();
		boolean taggable = pickerKind == PickerKind.ITEM || pickerKind == PickerKind.ENTITY;
		// 54 pixels cover "use" (34) and close (16) with gaps; taggable kinds add 18 for the tag
		// toggle.
		int buttons = 54 + (taggable ? 18 : 0);
		EditBox search = field("picker.search", area.x() + 2, area.y() + 14,
				area.w() - 4 - buttons, 128, pickerQuery, value -> {
					pickerQuery = value;
					pickerScroll = 0;
					filterPicker();
				});
		int bx = area.right() - 2 - buttons;
		if (taggable) {
			button(Component.translatable(P + "tag"),
					Component.translatable(P + "picker.tags.tooltip"),
					bx + 2, area.y() + 14, 16, () -> {
						// Toggling tag mode re-enumerates the options, not just refilters, since
						// tags come from a different source.
						pickerTags = !pickerTags;
						pickerAll = options(pickerKind, pickerTags);
						pickerScroll = 0;
						filterPicker();
						screen.rebuild();
					});
			bx += 18;
		}
		button("picker.use", bx + 2, area.y() + 14, 34, this::pickTyped);
		button(Component.translatable(P + "remove"),
				Component.translatable(P + "picker.close.tooltip"), bx + 38, area.y() + 14, 16, this::closePicker);
		screen.focus(search);
	}

	private void filterPicker() {
		// A case-insensitive substring match against the value or the label text; an empty query
		// matches everything up to the cap.
		String query = pickerQuery.trim().toLowerCase(Locale.ROOT);
		List<Option> shown = new ArrayList<>();
		for (Option option : pickerAll) {
			if (query.isEmpty() || option.value().toLowerCase(Locale.ROOT).contains(query)
					|| option.label().getString().toLowerCase(Locale.ROOT).contains(query)) {
				shown.add(option);
				// At most 500 matches are kept, so the count in the title never goes above 500.
				if (shown.size() >= 500) {
					break;
				}
			}
		}
		pickerShown = shown;
	}

	/** Enumerate the options the picker chooses from. */
	private List<Option> options(PickerKind kind, boolean tags) {
		List<Option> out = new ArrayList<>();
		switch (kind) {
			case ITEM -> {
				// Item tags become "#"-prefixed ids in sorted order, without icons.
				if (tags) {
					BuiltInRegistries.ITEM.listTagIds()
							.map(tag -> "#" + tag.location()).sorted()
							.forEach(value -> out.add(new Option(value, Component.literal(value), ItemStack.EMPTY)));
				} else {
					// Items are sorted by id text and air is left out, so the list has only
					// pickable items, each with its name and icon.
					BuiltInRegistries.ITEM.keySet().stream()
							.sorted((a, b) -> a.toString().compareTo(b.toString()))
							.filter(id -> !BuiltInRegistries.ITEM.getValue(id).equals(Items.AIR))
							.forEach(id -> out.add(new Option(id.toString(),
									QuestBookText.itemName(id), QuestBookText.icon(id))));
				}
			}
			case ENTITY -> {
				if (tags) {
					BuiltInRegistries.ENTITY_TYPE.listTagIds()
							.map(tag -> "#" + tag.location()).sorted()
							.forEach(value -> out.add(new Option(value, Component.literal(value), ItemStack.EMPTY)));
				} else {
					BuiltInRegistries.ENTITY_TYPE.keySet().stream()
							.map(Identifier::toString).sorted()
							.forEach(value -> out.add(new Option(value, Component.literal(value), ItemStack.EMPTY)));
				}
			}
			case DIMENSION -> {
				// Dimensions come from the live connection's levels; without a connection the list
				// is empty.
				ClientPacketListener connection = screen.minecraft().getConnection();
				if (connection != null) {
					connection.levels().stream().map(key -> key.identifier().toString())
							.sorted().forEach(value -> out.add(new Option(value,
									Component.literal(value), ItemStack.EMPTY)));
				}
			}
			case QUEST -> {
				// Quests leave out the selected quest, so it cannot be picked as its own
				// prerequisite, and any quest the screen does not list as visible.
				for (Quest quest : ClientQuestDefinitions.quests().values()) {
					if (!quest.id().equals(screen.selectedQuest)
							&& QuestBookScreen.visibleQuest(quest.id()) != null) {
						out.add(new Option(quest.id().toString(),
								QuestText.title(quest), QuestBookText.icon(quest.icon())));
					}
				}
			}
			// Channels appear in the order seenChannels gives, unsorted.
			case CHANNEL -> ClientQuestDefinitions.seenChannels().forEach(id ->
					out.add(new Option(id.toString(), Component.literal(id.toString()), ItemStack.EMPTY)));
		}
		return out;
	}

	private void choose(String value) {
		// The target is captured before closePicker, which restores the earlier overlay; the
		// rebuild afterwards shows the value the target stored.
		Consumer<String> target = pickerTarget;
		closePicker();
		target.accept(value);
		screen.rebuild();
	}

	/** Use the typed search text as an id, validated as a resource id. */
	private void pickTyped() {
		// Typed text must parse as an id; in tag mode a missing "#" is added before handing the
		// value on.
		String typed = pickerQuery.trim();
		if (EditorForms.id(typed).isEmpty()) {
			screen.showToast(Component.translatable(P + "form.bad_id", typed));
			return;
		}
		choose(pickerTags && !typed.startsWith("#") ? "#" + typed : typed);
	}

	private void closePicker() {
		// Restores the overlay and scroll saved by openPicker.
		overlay = pickerReturn;
		formScroll = pickerReturnScroll;
		screen.rebuild();
	}

	// ==== creation wizard ===================================================

	/** Open the wizard for the current custom chapter. */
	private void startWizard() {
		// Only a custom chapter can host a new quest; everything from any earlier wizard run is
		// reset here.
		Chapter chapter = screen.currentChapter();
		if (chapter == null || chapter.source() != QuestSource.CUSTOM) {
			return;
		}
		wizardChapter = chapter.id();
		wizardStep = 1;
		wizardTitle = "";
		wizardObjective.reset();
		wizardExtra.clear();
		wizardReward.reset();
		wizardCopies = "1";
		wizardMore = false;
		wizardRepeatable = false;
		wizardCooldown = "3600";
		wizardPrerequisite = null;
		wizardCreated = null;
		busy = false;
		// The free cell is chosen once at start, from the cells occupied at that moment.
		int[] slot = GraphGeometry.freeSlot(screen.occupiedCells());
		wizardX = slot[0];
		wizardY = slot[1];
		formScroll = 0;
		overlay = Overlay.WIZARD;
		screen.rebuild();
	}

	/** Compact mode drops the example line to keep the fields on screen. */
	private int wizardHeader() {
		return screen.layout.compact() ? 24 : 36;
	}

	private void buildWizard() {
		BookLayout.Rect area = screen.layout.content();
		int header = wizardHeader();
		// The form sits below the header and 18 pixels above the bottom, leaving room for the
		// button row.
		BookLayout.Rect form = new BookLayout.Rect(area.x(), area.y() + header,
				area.w(), Math.max(0, area.h() - header - 18));
		beginForm(form);
		int x = form.x() + 4;
		int w = form.w() - 8;
		AbstractWidget first = null;
		switch (wizardStep) {
			// Step 1 has only the title field, which gets focus after the build.
			case 1 -> {
				first = place(field("wizard.title", x, 0, w, limit("title_max", 64),
						wizardTitle, value -> wizardTitle = value));
				cursor += 18;
			}
			case 2 -> {
				objectiveFormWidgets(wizardObjective, x, w);
				if (wizardMore) {
					text(Component.translatable(P + "wizard.extra",
							wizardExtra.size()), BookPaint.SUBTLE);
					place(button("wizard.another", x, 0, w, () ->
							objectiveJson(wizardObjective).ifPresent(json -> {
								// The check counts the objective still in the form, so queued ones
								// plus the final one never exceed the cap: with a cap of 5 the
								// fourth queued objective is refused and creation sends 4 + 1 = 5.
								if (wizardExtra.size() + 1 >= limit("max_objectives", CustomLimits.MAX_OBJECTIVES)) {
									screen.showToast(Component.translatable(
											P + "wizard.extra_cap"));
									return;
								}
								wizardExtra.add(json);
								wizardObjective.reset();
								screen.rebuild();
							})));
					cursor += 16;
				}
			}
			// Any step past 2 shows the reward step; its copies field appears only with escrow on,
			// and repeatability and prerequisite only under "more".
			default -> {
				rewardFormWidgets(wizardReward, x, w);
				if (escrow()) {
					paragraph(Component.translatable(P + "wizard.escrow"),
							BookPaint.AMBER, 3);
					place(field("rewards.copies", x, 0, w, 3,
							wizardCopies, value -> wizardCopies = value));
					cursor += 16;
				}
				if (wizardMore) {
					int half = (w - 2) / 2;
					place(button(Component.translatable(P + (wizardRepeatable
									? "details.repeatable.on" : "details.repeatable.off")),
							Component.translatable(P + "details.repeatable.tooltip"),
							x, 0, half, () -> {
								wizardRepeatable = !wizardRepeatable;
								screen.rebuild();
							}));
					EditBox cooldown = place(field("details.cooldown", x + half + 2, 0,
							w - half - 2, 8, wizardCooldown, value -> wizardCooldown = value));
					cooldown.setEditable(wizardRepeatable);
					cursor += 16;
					Component requires = wizardPrerequisite == null
							? Component.translatable(P + "wizard.requires.none")
							: QuestBookText.questName(wizardPrerequisite);
					place(button(Component.translatable(P + "wizard.requires", requires),
							Component.translatable(P + "wizard.requires.tooltip"),
							x, 0, w, () -> openPicker(PickerKind.QUEST, false,
									value -> wizardPrerequisite = EditorForms.id(value).orElse(null))));
					cursor += 16;
				}
			}
		}
		endForm();

		// Three equal buttons along the bottom: cancel, back or skip on the left, the "more"
		// toggle from step 2 on, and next, create or finish on the right, disabled while busy.
		int y = area.bottom() - 16;
		int third = (area.w() - 12) / 3;
		button(wizardStep == 1 ? "cancel"
						: wizardStep == 2 ? "wizard.back" : "wizard.skip",
				area.x() + 4, y, third, this::wizardBack);
		if (wizardStep > 1) {
			button(Component.translatable(P + (wizardMore ? "wizard.less" : "wizard.more")),
					Component.translatable(P + "wizard.more.tooltip"),
					area.x() + 6 + third, y, third, () -> {
						wizardMore = !wizardMore;
						screen.rebuild();
					});
		}
		String next = wizardStep == 1 ? "wizard.next"
				: wizardStep == 2 ? "wizard.create" : "wizard.finish";
		button(next, area.right() - 4 - third, y, third, this::wizardNext)
				.active = !busy;
		if (first != null) {
			screen.focus(first);
		}
	}

	private void drawWizard(GuiGraphicsExtractor graphics) {
		BookLayout.Rect area = screen.layout.content();
		QuestBookScreen.frame(graphics, area);
		// The step's name selects both the title label and the hint key.
		String step = switch (wizardStep) {
			case 1 -> "name";
			case 2 -> "objective";
			default -> "reward";
		};
		graphics.text(screen.font(), screen.trim(Component.translatable(P + "wizard.step", wizardStep,
						Component.translatable(P + "wizard.step." + step)), area.w() - 8),
				area.x() + 4, area.y() + 4, BookPaint.TITLE, false);
		// Compact layouts show one hint line, others two, matching the smaller header from
		// wizardHeader.
		int lines = screen.layout.compact() ? 1 : 2;
		List<FormattedCharSequence> hint = screen.font().split(
				Component.translatable(P + "wizard.hint." + step), area.w() - 8);
		for (int index = 0; index < Math.min(lines, hint.size()); index++) {
			graphics.text(screen.font(), hint.get(index), area.x() + 4,
					area.y() + 15 + index * 10, BookPaint.SUBTLE, false);
		}
		drawTexts(graphics);
	}

	private void wizardBack() {
		// Back from step 2 returns to step 1 only while no quest exists; skip on step 3 finishes
		// without the reward; anywhere else the wizard closes.
		if (wizardStep == 2 && wizardCreated == null) {
			wizardStep = 1;
			formScroll = 0;
			screen.rebuild();
		} else if (wizardStep == 3) {
			finishWizard(false);
		} else {
			closeOverlay();
		}
	}

	private void wizardNext() {
		if (busy) {
			return;
		}
		switch (wizardStep) {
			case 1 -> {
				// A blank title blocks step 1 without contacting the server.
				if (wizardTitle.isBlank()) {
					screen.showToast(Component.translatable(P + "wizard.need_title"));
					return;
				}
				wizardStep = 2;
				formScroll = 0;
				screen.rebuild();
			}
			case 2 -> createWizardQuest();
			default -> finishWizard(true);
		}
	}

	/** Create the quest with its first objective, then arm the reward step. */
	private void createWizardQuest() {
		// The current objective is validated first, so a bad count or target shows its toast and
		// nothing is sent.
		Optional<JsonObject> objective = objectiveJson(wizardObjective);
		if (objective.isEmpty()) {
			return;
		}
		JsonArray list = new JsonArray();
		wizardExtra.forEach(list::add);
		list.add(objective.get());
		String body = list.toString();
		String title = clip(wizardTitle.trim(), EditorPayloads.MAX_TITLE);
		Identifier chapter = wizardChapter;
		int x = wizardX;
		int y = wizardY;
		// Marking busy and rebuilding disables the create button until the reply.
		busy = true;
		screen.rebuild();
		ClientEditor.send(request -> new EditorPayloads.CreateQuest(
				request, chapter, title, body, x, y), result -> {
			busy = false;
			// On success the quest is awaited and step 3 opens; on failure the wizard stays on
			// step 2 with its forms intact, and busy is cleared either way.
			if (result.ok() && result.id().isPresent()) {
				wizardCreated = result.id().get();
				awaiting.add(wizardCreated);
				wizardStep = 3;
				formScroll = 0;
			}
			screen.rebuildIfOpen();
		});
	}

	/** Reward (optional), repeatability/cooldown, prerequisite — then done. */
	private void finishWizard(boolean withReward) {
		// Without a created quest there is nothing to finish, so the wizard simply closes.
		Identifier quest = wizardCreated;
		if (quest == null) {
			closeOverlay();
			return;
		}
		if (withReward) {
			// An id-based reward with a blank id counts as "no reward" and is skipped without an
			// error.
			boolean empty = wizardReward.draft.kind().hasId()
					&& wizardReward.draft.id().isBlank();
			if (!empty) {
				Optional<JsonObject> reward = rewardJson(wizardReward);
				// An invalid reward keeps the wizard open so it can be corrected.
				if (reward.isEmpty()) {
					return;
				}
				JsonArray list = new JsonArray();
				list.add(reward.get());
				String body = list.toString();
				int copies = EditorForms.number(wizardCopies, 0, CustomLimits.MAX_ESCROW_COPIES)
						.map(Long::intValue).orElse(0);
				ClientEditor.send(
						request -> new EditorPayloads.SetRewards(request, quest, body, copies), null);
			}
		}
		// Repeatability and the prerequisite are sent after the reward as separate requests, and
		// only when "more" is on.
		if (wizardMore && wizardRepeatable) {
			int cooldown = EditorForms.number(wizardCooldown, 0, Integer.MAX_VALUE)
					.map(Long::intValue).orElse(0);
			ClientEditor.send(request ->
					new EditorPayloads.SetRepeatable(request, quest, true, cooldown), null);
		}
		if (wizardMore && wizardPrerequisite != null) {
			List<Identifier> prerequisites = List.of(wizardPrerequisite);
			ClientEditor.send(request ->
					new EditorPayloads.SetPrerequisites(request, quest, prerequisites), null);
		}
		// The created id is cleared before closing, so a later Escape or skip cannot resend.
		wizardCreated = null;
		closeOverlay();
	}

	// ==== overlay drawing ===================================================

	/** Dim the panel below the header, then draw the active overlay. */
	void drawOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		BookLayout.Rect panel = screen.layout.panel();
		// Darkens the panel below its header, leaving the header uncovered while an overlay is
		// open.
		graphics.fill(panel.x(), panel.y() + screen.layout.header().h(),
				panel.right(), panel.bottom(), 0xC0000000);
		switch (overlay) {
			case PROMPT -> {
				BookLayout.Rect modal = screen.layout.modal();
				QuestBookScreen.frame(graphics, modal);
				graphics.text(screen.font(), screen.trim(Component.translatable(
								promptKind == PromptKind.ADD_CHAPTER
										? P + "prompt.add_chapter" : P + "prompt.rename_chapter"),
						modal.w() - 8), modal.x() + 4, modal.y() + 4, BookPaint.TITLE, false);
			}
			case CONFIRM -> {
				BookLayout.Rect modal = screen.layout.modal();
				QuestBookScreen.frame(graphics, modal);
				List<FormattedCharSequence> lines = screen.font()
						.split(confirmMessage, modal.w() - 8);
				// Shows as many 10-pixel lines as fit above the 24 pixels reserved for buttons,
				// but at least one.
				int max = Math.max(1, (modal.h() - 24) / 10);
				for (int index = 0; index < Math.min(max, lines.size()); index++) {
					graphics.text(screen.font(), lines.get(index), modal.x() + 4,
							modal.y() + 4 + index * 10, BookPaint.TITLE, false);
				}
			}
			case PICKER -> drawPicker(graphics, mouseX, mouseY);
			case WIZARD -> drawWizard(graphics);
			default -> { /* no overlay to draw */ }
		}
	}

	private void drawPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		BookLayout.Rect area = screen.layout.content();
		QuestBookScreen.frame(graphics, area);
		Component title = Component.translatable(
				P + "picker." + pickerKind.name().toLowerCase(Locale.ROOT)
						+ (pickerTags ? ".tags" : ""), pickerShown.size());
		graphics.text(screen.font(), screen.trim(title, area.w() - 8),
				area.x() + 4, area.y() + 3, BookPaint.TITLE, false);

		BookLayout.Rect list = pickerList();
		int row = pickerRowHeight();
		graphics.enableScissor(list.x(), list.y(), list.right(), list.bottom());
		if (pickerShown.isEmpty()) {
			graphics.text(screen.font(), screen.trim(Component.translatable(P + "picker.empty"),
					list.w() - 4), list.x() + 2, list.y() + 2, BookPaint.SUBTLE, false);
		}
		// Rows above the list are skipped and drawing stops at the first row below it, so only
		// visible rows are drawn.
		for (int index = 0; index < pickerShown.size(); index++) {
			int y = list.y() + index * row - pickerScroll;
			if (y + row < list.y()) {
				continue;
			}
			if (y > list.bottom()) {
				break;
			}
			Option option = pickerShown.get(index);
			boolean hovered = mouseX >= list.x() && mouseX < list.right()
					&& mouseY >= y && mouseY < y + row
					&& list.contains(mouseX, mouseY);
			if (hovered) {
				// Hover needs the cursor both inside the row and inside the clipped list, so rows
				// scrolled under the search row do not highlight.
				graphics.fill(list.x(), y, list.right(), y + row, 0x40B388FF);
			}
			int x = list.x() + 2;
			if (!option.icon().isEmpty()) {
				graphics.item(option.icon(), x, y + 1);
				x += 20;
			}
			// When the label text equals the value, it is shown once; otherwise the label and
			// value are combined.
			Component label = option.label().getString().equals(option.value())
					? option.label()
					: Component.translatable(P + "picker.row", option.label(), option.value());
			graphics.text(screen.font(), screen.trim(label, list.right() - x - 2),
					x, y + (row - 8) / 2, BookPaint.TITLE, false);
		}
		graphics.disableScissor();
	}

	// ==== input =============================================================

	/** A right-click selects the option under the cursor. */
	void overlayClicked(double mouseX, double mouseY, int button) {
		// Only the right mouse button selects, and only while the picker is open.
		if (overlay != Overlay.PICKER || button != 1) {
			return;
		}
		BookLayout.Rect list = pickerList();
		if (!list.contains(mouseX, mouseY)) {
			return;
		}
		// Row index from the scrolled offset: with the list at y 100, scroll 36 and 18-pixel rows,
		// a click at y 110 picks (10 + 36) / 18 = index 2.
		int index = (int) ((mouseY - list.y() + pickerScroll) / pickerRowHeight());
		if (index >= 0 && index < pickerShown.size()) {
			choose(pickerShown.get(index).value());
		}
	}

	/** Returns true when a scrollable editor body consumed the wheel. */
	boolean scrolled(double mouseX, double mouseY, int step) {
		if (overlay == Overlay.PICKER) {
			BookLayout.Rect list = pickerList();
			// The picker moves three rows per wheel step and is clamped so the last row can reach
			// the list bottom.
			int max = Math.max(0, pickerShown.size() * pickerRowHeight() - list.h());
			pickerScroll = Mth.clamp(pickerScroll - step * pickerRowHeight() * 3, 0, max);
			return true;
		}
		if (formArea.contains(mouseX, mouseY)
				|| screen.questPanelOpen() && tab == Tab.PREVIEW) {
			int max = Math.max(0, formHeight - formArea.h());
			// Form bodies move 12 pixels per step, and layoutForm moves the widgets at once
			// without a rebuild.
			formScroll = Mth.clamp(formScroll - step * 12, 0, max);
			layoutForm();
			return true;
		}
		return false;
	}

	/** Escape backs out of the innermost owner; unhandled dismissal is false. */
	boolean escape() {
		return switch (overlay) {
			case NONE -> {
				// With no overlay, Escape leaves the quest panel if it is open; otherwise false
				// lets the screen handle it.
				if (screen.questPanelOpen()) {
					screen.selectedQuest = null;
					screen.rebuild();
					yield true;
				}
				yield false;
			}
			case PROMPT, CONFIRM -> {
				closeOverlay();
				yield true;
			}
			case PICKER -> {
				closePicker();
				yield true;
			}
			case WIZARD -> {
				wizardBack();
				yield true;
			}
		};
	}

	/** Enter submits the current form; false when no form owns confirmation. */
	boolean confirm() {
		switch (overlay) {
			case PROMPT -> {
				submitPrompt();
				return true;
			}
			case CONFIRM -> {
				// Enter is not handled on the confirmation overlay; the false result passes it on.
				return false;
			}
			case PICKER -> {
				// With a non-empty query and matches, Enter takes the first match; otherwise the
				// typed text is tried as an id.
				if (!pickerShown.isEmpty() && !pickerQuery.isBlank()) {
					choose(pickerShown.get(0).value());
				} else {
					pickTyped();
				}
				return true;
			}
			case WIZARD -> {
				wizardNext();
				return true;
			}
			case NONE -> {
				Quest quest = currentQuest();
				if (!screen.questPanelOpen() || quest == null) {
					return false;
				}
				switch (tab) {
					case DETAILS -> saveDetails();
					case OBJECTIVES -> submitObjective(quest);
					// Enter on the rewards tab adds the form's reward, as the add button does.
					case REWARDS -> rewardJson(rewardForm)
							.ifPresent(json -> sendRewards(quest,
									EditorForms.with(EditorForms.rewardsJson(quest.rewards()),
											-1, json), escrowCopies, true));
					case PREVIEW -> {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Null becomes empty, and text is cut to max chars: clipping "Dragon Slayer" to 6 gives
	 * "Dragon".
	 */
	private static String clip(String text, int max) {
		String value = text == null ? "" : text;
		return value.length() > max ? value.substring(0, max) : value;
	}
}
