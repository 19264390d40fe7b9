package za.co.weldedor.neroquests.custom;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestStates;

/**
 * Whether one quest id is "known" to an editing player: a loaded quest is known
 * only while it is {@linkplain QuestStates#isVisible visible}, so the editor
 * does not leak hidden quests; any other id is known if it exists in the store.
 */
public final class AuthorVisibility {
    /** No game-state awareness — every row is known. */
    public static final Predicate<Identifier> EVERYTHING = id -> true;

    private AuthorVisibility() {}

    /**
     * @param loadedById the loaded quests — an id present here is known iff
     *                   {@link QuestStates#isVisible} passes with {@code gateOpen}.
     * @param customExists whether a row with this id exists in the store, used
     *                     for ids not among the loaded quests.
     */
    public static boolean known(Identifier id, Map<Identifier, Quest> loadedById,
                                Predicate<Identifier> customExists, Predicate<Identifier> gateOpen) {
        // A null id is never known.
        if (id == null) {
            return false;
        }
        Quest loaded = loadedById.get(id);
        // A loaded quest decides by visibility alone. A hidden one is unknown even if a store row
        // with the same id exists.
        if (loaded != null) {
            return QuestStates.isVisible(loaded, gateOpen);
        }
        return customExists.test(id);
    }
}
