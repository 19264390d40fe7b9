package za.co.weldedor.neroquests.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.network.QuestUnlockedPayload;

/**
 * Client-side HUD queue for quests unlocked mid-session.
 *
 * <p>Each card names one quest plus, when more unlocked at once, a counter of the rest. The
 * queue keeps at most {@link #MAX_CARDS} cards and folds the overflow into the last card's
 * counter instead of stacking a cascade up the screen.
 */
public final class ClientQuestUnlocks {
    /**
     * Largest batch announced quest-by-quest before a single card summarizes it instead.
     */
    static final int SPLIT_LIMIT = 3;
    /**
     * Visible cards; past this the newest two cards merge into one counter card.
     */
    static final int MAX_CARDS = 4;

    /**
     * One toast card: the first unlocked quest plus how many more share the batch.
     */
    public record Card(Identifier quest, int more) {
    }

    private static final Deque<Card> QUEUE = new ArrayDeque<>();

    private ClientQuestUnlocks() {
    }

    /**
     * Queues a server payload's unlocks.
     */
    public static void accept(QuestUnlockedPayload payload) {
        enqueue(payload.quests(), payload.total());
    }

    /**
     * Queues unlocks, capping the visible card count so mass delivery never floods the screen.
     */
    public static synchronized void enqueue(List<Identifier> quests, int total) {
        if (quests.isEmpty()) {
            return;
        }
        if (total <= SPLIT_LIMIT && quests.size() == total) {
            for (Identifier quest : quests) {
                QUEUE.addLast(new Card(quest, 0));
            }
        } else {
            // Summarize the whole batch on one card.
            QUEUE.addLast(new Card(quests.get(0), Math.max(0, total - 1)));
        }
        while (QUEUE.size() > MAX_CARDS) {
            Card last = QUEUE.pollLast();
            Card previous = QUEUE.pollLast();
            QUEUE.addLast(new Card(previous.quest(), previous.more() + 1 + last.more()));
        }
    }

    /**
     * The card currently shown, or {@code null} when the queue is empty.
     */
    public static synchronized Card peek() {
        return QUEUE.peekFirst();
    }

    /**
     * Dismisses the current card.
     */
    public static synchronized void pop() {
        QUEUE.pollFirst();
    }

    /**
     * Cards waiting, including the one on screen.
     */
    public static synchronized int size() {
        return QUEUE.size();
    }

    /**
     * Drops everything pending.
     */
    public static synchronized void clear() {
        QUEUE.clear();
    }
}
