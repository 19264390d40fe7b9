package za.co.weldedor.neroquests.quest;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.objective.ContentIds;

/** Rules that follow from where content comes from. */
public final class QuestSources {
    /** The refusal for an edit aimed at spine or pack content, which only the editor's own store may take. */
    public static final String READ_ONLY = "message.neroquests.editor.read_only";

    private QuestSources() {
    }

    /** The translation key that refuses an edit of {@code subject}; empty when it may be edited. */
    public static Optional<String> lockKey(Identifier subject) {
        return QuestSource.of(subject) == QuestSource.CUSTOM ? Optional.empty() : Optional.of(READ_ONLY);
    }

    /** Whether content under this id belongs to a known mod that is not loaded here. */
    public static boolean modAbsent(Identifier id) {
        String namespace = id.getNamespace();
        return QuestSource.of(id) != QuestSource.CUSTOM && ContentIds.isModId(namespace)
                && !ContentIds.modLoaded(namespace);
    }
}
