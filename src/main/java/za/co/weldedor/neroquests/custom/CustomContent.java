package za.co.weldedor.neroquests.custom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;

/**
 * Materializes the store's rows into runtime quests + chapters, using each
 * row's own {@code x/y} as its grid position.
 *
 * <p>A row that cannot be turned into a quest (e.g. objectives or rewards this
 * installation cannot read) is left out of the live set, logged once per row
 * per process ({@link #UNDECODABLE_WARNED}), and kept unchanged in the store.
 */
public final class CustomContent {
    /**
     * Shared for the whole process and only touched inside the synchronized methods.
     */
    private static final Set<Identifier> UNDECODABLE_WARNED = new LinkedHashSet<>();

    private CustomContent() {}

    public static QuestDefinitions.Extra build(CustomQuestState state) {
        Map<Identifier, Quest> quests = new LinkedHashMap<>();
        Map<String, List<Chapter.Entry>> entriesByChapterSlug = new LinkedHashMap<>();
        // Quests are materialized in the store's iteration order, which is also each chapter's
        // entry order.
        for (CustomQuest custom : state.quests().values()) {
            // Rows whose chapter is not in the store are skipped.
            if (state.chapter(custom.chapter()).isEmpty()) {
                continue;
            }
            Optional<Quest> quest = custom.toQuest();
            // An undecodable row is left out of the live quests and of its chapter's entries.
            if (quest.isEmpty()) {
                warnUndecodable(custom.id());
                continue;
            }
            quests.put(custom.id(), quest.get());
            entriesByChapterSlug.computeIfAbsent(custom.chapter(), key -> new ArrayList<>())
                    .add(new Chapter.Entry(custom.id(), custom.x(), custom.y()));
        }
        List<CustomChapter> chapterRows = new ArrayList<>(state.chapters().values());
        // Chapters are ordered by their order field, with the slug breaking ties so equal orders
        // still sort the same way each time.
        chapterRows.sort(Comparator.comparingInt(CustomChapter::order)
                .thenComparing(CustomChapter::slug));
        Map<Identifier, Chapter> chapters = new LinkedHashMap<>();
        for (CustomChapter row : chapterRows) {
            // A chapter with no loadable quests still appears, with an empty entry list.
            chapters.put(row.id(), new Chapter(
                    row.id(),
                    row.title(),
                    row.icon(),
                    List.copyOf(entriesByChapterSlug.getOrDefault(row.slug(), List.of()))
            ));
        }
        return new QuestDefinitions.Extra(quests, chapters);
    }

    /** Warns once per row per process life, remembering at most 1024 rows. */
    private static synchronized void warnUndecodable(Identifier id) {
        // Repeats return early. Once 1024 ids are remembered, newly seen rows are not warned about
        // at all.
        if (UNDECODABLE_WARNED.size() >= 1024 || !UNDECODABLE_WARNED.add(id)) {
            return;
        }
        NeroQuestsCommon.LOGGER.warn("[NeroQuests] Custom quest {} has objectives or rewards this installation cannot read (a removed add-on type?); it is not loaded, and kept unchanged.", id);
    }

    /** Clears the once-per-row warning dedupe set. */
    static synchronized void reset() {
        // After clearing, every undecodable row warns once more.
        UNDECODABLE_WARNED.clear();
    }
}
