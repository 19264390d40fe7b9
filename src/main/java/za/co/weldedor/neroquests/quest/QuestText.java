package za.co.weldedor.neroquests.quest;

import net.minecraft.network.chat.Component;

/**
 * The display text of quests and chapters: custom content carries its author's own words, every
 * other source a translation key.
 */
public final class QuestText {
    private QuestText() {
    }

    public static Component title(Quest quest) {
        return text(quest.source(), quest.title());
    }

    public static Component title(Chapter chapter) {
        return text(chapter.source(), chapter.title());
    }

    public static Component description(Quest quest) {
        return text(quest.source(), quest.description());
    }

    private static Component text(QuestSource source, String text) {
        return source == QuestSource.CUSTOM ? Component.literal(text) : Component.translatable(text);
    }
}
