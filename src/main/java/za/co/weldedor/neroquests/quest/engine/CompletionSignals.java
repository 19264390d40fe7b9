package za.co.weldedor.neroquests.quest.engine;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.progression.QuestMilestones;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.QuestStates;

/**
 * Turns quest completions into Nero Core event-bus threshold crossings (namespace
 * {@code neroquests}):
 *
 * <ul>
 *   <li>{@link #QUEST_COMPLETED} — step = quest id string, worldCount = total world completions
 *       of that quest.</li>
 *   <li>{@link #CHAPTER_COMPLETED} — step = chapter id, fired when a completion leaves every
 *       resolvable quest of the chapter done.</li>
 * </ul>
 */
public final class CompletionSignals {

    public static final String QUEST_COMPLETED_PATH = "quest_completed";
    public static final String CHAPTER_COMPLETED_PATH = "chapter_completed";

    public static final Identifier QUEST_COMPLETED =
            Identifier.fromNamespaceAndPath("neroquests", QUEST_COMPLETED_PATH);
    public static final Identifier CHAPTER_COMPLETED =
            Identifier.fromNamespaceAndPath("neroquests", CHAPTER_COMPLETED_PATH);

    private CompletionSignals() {}

    /** Hooks the completion bus. */
    public static void init() {
        QuestCompletionListeners.onCompletion(CompletionSignals::onCompletion);
    }

    private static void onCompletion(QuestCompletion completion) {
        QuestProgressState state = QuestProgressState.get(completion.server());
        Quest quest = completion.quest();
        long count = state.recordQuestCompletion(quest.id());
        ThresholdEvents.fire("neroquests", questCrossing(quest.id(), count));

        recordMilestones(completion, state);

        Optional<Identifier> chapterId = QuestDefinitions.chapterOf(quest.id());
        if (chapterId.isEmpty()) return;
        Chapter chapter = QuestDefinitions.chaptersForServer(completion.server()).get(chapterId.get());
        if (chapter == null) return;
        if (chapterComplete(chapter, QuestDefinitions.questsForServer(completion.server()),
                state.completedQuests(completion.player()), state.completedServerQuests())) {
            long chapterCount = state.recordChapterCompletion(chapter.id());
            ThresholdEvents.fire("neroquests", chapterCrossing(chapter.id(), chapterCount));
        }
    }

    /** Latches the progression milestones this completion may have reached. */
    private static void recordMilestones(QuestCompletion completion, QuestProgressState state) {
        MinecraftServer server = completion.server();
        QuestMilestones.record(server, completion.player(), QuestMilestones.reached(
                QuestDefinitions.chaptersForServer(server),
                QuestDefinitions.questsForServer(server),
                state.completedQuests(completion.player()),
                state.completedServerQuests()));
    }

    // ==================== Event Constructors ====================

    /** The {@code quest_completed} crossing for a quest completion. */
    public static ThresholdEvents.ThresholdCrossing questCrossing(Identifier quest, long worldCount) {
        return new ThresholdEvents.ThresholdCrossing(
                QUEST_COMPLETED, quest.toString(), worldCount, worldCount, true);
    }

    /** The {@code chapter_completed} crossing for a chapter completion. */
    public static ThresholdEvents.ThresholdCrossing chapterCrossing(Identifier chapter, long worldCount) {
        return new ThresholdEvents.ThresholdCrossing(
                CHAPTER_COMPLETED, chapter.toString(), worldCount, worldCount, true);
    }

    // ==================== Chapter Completion ====================

    /**
     * Whether every quest of a chapter that has a definition is complete for the player (or the
     * server, by the quest's scope). A chapter with no resolvable quests never completes.
     */
    public static boolean chapterComplete(Chapter chapter, Map<Identifier, Quest> definitions,
            Set<Identifier> playerCompleted, Set<Identifier> serverCompleted) {
        boolean any = false;
        for (Chapter.Entry entry : chapter.quests()) {
            if (!definitions.containsKey(entry.quest())) continue;
            any = true;
            if (!QuestStates.prerequisiteMet(entry.quest(), definitions, playerCompleted, serverCompleted)) {
                return false;
            }
        }
        return any;
    }
}
