/*
 * Each frame, render takes the head card of the client unlock queue and times it from the moment
 * it became the head, sliding it in, holding it and sliding it out before popping it so the next
 * card starts. Static fields keep the current card, its cached icon and the timing between frames.
 * While the HUD or debug screen hides the toast, the start time moves forward, so the timer
 * pauses. Turning toasts off in config empties the queue.
 */
package za.co.weldedor.neroquests.client.screen;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroquests.client.ClientQuestDefinitions;
import za.co.weldedor.neroquests.client.ClientQuestUnlocks;
import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestText;

/** Slides a compact "quest unlocked" toast in from the left at the top-left corner, one after another. */
public final class QuestUnlockHud {
    private static final long SLIDE_MS = 250L;
    private static final long HOLD_MS = 3500L;
    /**
     * Used instead of HOLD_MS while other cards wait behind the current one, so a backlog drains
     * faster.
     */
    private static final long HOLD_QUEUED_MS = 2200L;
    private static final int MARGIN = 4;
    private static final int HEIGHT = 26;
    private static final int TEXT_X = HEIGHT;
    private static final int MIN_WIDTH = 110;
    private static final int MAX_WIDTH = 190;
    private static final int BOSS_BAR_WIDTH = 182;

    /**
     * Compared by identity with peek() to detect a new head card; null means no card has started.
     */
    private static ClientQuestUnlocks.Card shown;
    private static ItemStack shownIcon = ItemStack.EMPTY;
    private static long startedAt;
    /**
     * Zero until the first render, so the first frame adds no pause time.
     */
    private static long lastFrame;

    private QuestUnlockHud() {
    }

    public static void render(GuiGraphicsExtractor graphics) {
        long now = System.currentTimeMillis();
        // Clamped at zero so a clock that steps backwards cannot pull startedAt back.
        long sinceLast = lastFrame == 0L ? 0L : Math.max(0L, now - lastFrame);
        lastFrame = now;

        if (!NeroQuestsConfig.QUEST_UNLOCK_TOASTS.get()) {
            ClientQuestUnlocks.clear();
            shown = null;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (hidden(mc)) {
            // Freeze while the HUD/debug is hidden so toasts are not missed.
            startedAt += sinceLast;
            return;
        }

        ClientQuestUnlocks.Card card = ClientQuestUnlocks.peek();
        if (card == null) {
            shown = null;
            return;
        }
        // A new head card restarts the timer and drops the old icon.
        if (card != shown) {
            shown = card;
            startedAt = now;
            shownIcon = ItemStack.EMPTY;
        }
        // A card whose quest definition is unknown is discarded without being drawn.
        Optional<Quest> quest = ClientQuestDefinitions.quest(card.quest());
        if (quest.isEmpty()) {
            ClientQuestUnlocks.pop();
            shown = null;
            return;
        }
        if (shownIcon.isEmpty()) {
            shownIcon = QuestBookText.icon(quest.get().icon());
        }

        // The hold is checked again every frame, so a card queued mid-display shortens the total
        // from 4000 ms to 2700 ms, and a card already older than 2700 ms is removed at once.
        long hold = ClientQuestUnlocks.size() > 1 ? HOLD_QUEUED_MS : HOLD_MS;
        long age = now - startedAt;
        long total = SLIDE_MS + hold + SLIDE_MS;
        if (age >= total) {
            ClientQuestUnlocks.pop();
            shown = null;
            return;
        }

        // With hold 2200 ms, age 125 gives 0.5 sliding in, and age 2600 gives (2700-2600)/250 =
        // 0.4 sliding out.
        float slide = age < SLIDE_MS ? age / (float) SLIDE_MS
                : age > SLIDE_MS + hold ? (total - age) / (float) SLIDE_MS
                : 1.0F;
        draw(graphics, mc.font, quest.get(), card.more(), easeOut(slide));
    }

    private static void draw(GuiGraphicsExtractor graphics, Font font, Quest quest, int more, float slide) {
        // Sized to the quest name rather than the boss bar, and capped so the boss
        // bars on either side of the top-centre never sit behind it.
        int maxWidth = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, (graphics.guiWidth() - BOSS_BAR_WIDTH) / 2 - 8));
        // Room left after the icon column and 6 px of right padding; only the first wrapped title
        // line is drawn.
        int textRoom = maxWidth - TEXT_X - 6;

        Component label = Component.translatable("hud.neroquests.quest_unlocked");
        Component extra = more > 0 ? Component.translatable("hud.neroquests.quest_unlocked.more", more) : null;
        List<FormattedCharSequence> titleLines = font.split(QuestText.title(quest), textRoom);
        FormattedCharSequence title = titleLines.isEmpty() ? FormattedCharSequence.EMPTY : titleLines.get(0);

        int line1 = font.width(label) + (extra == null ? 0 : 6 + font.width(extra));
        int width = Math.min(maxWidth, Math.max(MIN_WIDTH, TEXT_X + Math.max(line1, font.width(title)) + 6));

        // At slide 0, x = -width, fully off the left edge; at slide 1, x = MARGIN.
        int x = MARGIN - Math.round((width + MARGIN) * (1.0F - slide));
        int y = MARGIN;

        graphics.fill(x, y, x + width, y + HEIGHT, BookPaint.PANEL);
        BookGfx.outline(graphics, x, y, width, HEIGHT, BookPaint.PANEL_EDGE);
        graphics.fill(x, y, x + 2, y + HEIGHT, BookPaint.CYAN);

        graphics.item(shownIcon, x + 6, y + 5);
        graphics.text(font, label.getVisualOrderText(), x + TEXT_X, y + 4, BookPaint.CYAN, false);
        if (extra != null) {
            // The 6 px gap matches the spacing counted in line1.
            graphics.text(font, extra.getVisualOrderText(), x + TEXT_X + font.width(label) + 6, y + 4,
                    BookPaint.SUBTLE, false);
        }
        graphics.text(font, title, x + TEXT_X, y + 15, BookPaint.TITLE, false);
    }

    /**
     * Cubic ease-out: t = 0.5 gives 1 - 0.125 = 0.875, so most of the motion happens early.
     */
    private static float easeOut(float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        float inv = 1.0F - clamped;
        return 1.0F - inv * inv * inv;
    }

    private static boolean hidden(Minecraft mc) {
        return mc.gui.hud.isHidden() || mc.getDebugOverlay().showDebugScreen();
    }
}
