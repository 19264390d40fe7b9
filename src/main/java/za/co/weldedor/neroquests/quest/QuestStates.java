package za.co.weldedor.neroquests.quest;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.data.QuestProgress;

/** Where a quest stands for a player: the rules of visibility, prerequisites and state. */
public final class QuestStates {

    /** A quest's state on the book's map. */
    public enum State { COMPLETED, IN_PROGRESS, AVAILABLE, LOCKED }

    private QuestStates() {
    }

    /**
     * Completed in its own scope; else locked while hidden or a prerequisite is unmet; else in
     * progress once any objective has progress; else available.
     */
    public static State stateOf(Quest quest, Map<Identifier, Quest> definitions, Set<Identifier> playerCompleted,
            Set<Identifier> serverCompleted, QuestProgress progress, Predicate<Identifier> gateOpen) {
        if (completedIn(quest, playerCompleted, serverCompleted)) {
            return State.COMPLETED;
        }
        if (!isVisible(quest, gateOpen) || !prerequisitesMet(quest, definitions, playerCompleted, serverCompleted)) {
            return State.LOCKED;
        }
        for (int index = 0; index < quest.objectives().size(); index++) {
            if (progress.counter(index) > 0) {
                return State.IN_PROGRESS;
            }
        }
        return State.AVAILABLE;
    }

    /** Whether the quest is complete in the set its scope reads. */
    private static boolean completedIn(Quest quest, Set<Identifier> playerCompleted, Set<Identifier> serverCompleted) {
        return (quest.scope() == QuestScope.SERVER ? serverCompleted : playerCompleted).contains(quest.id());
    }

    /** Whether the quest {@code id} counts as complete, in its own scope; an unknown quest never does. */
    public static boolean prerequisiteMet(Identifier id, Map<Identifier, Quest> definitions,
            Set<Identifier> playerCompleted, Set<Identifier> serverCompleted) {
        Quest prerequisite = definitions.get(id);
        return prerequisite != null && completedIn(prerequisite, playerCompleted, serverCompleted);
    }

    private static boolean prerequisitesMet(Quest quest, Map<Identifier, Quest> definitions,
            Set<Identifier> playerCompleted, Set<Identifier> serverCompleted) {
        return quest.prerequisites().stream()
                .allMatch(id -> prerequisiteMet(id, definitions, playerCompleted, serverCompleted));
    }

    /** Whether the quest may be started: shown, and every prerequisite met. */
    public static boolean isAvailable(Quest quest, Map<Identifier, Quest> definitions, Set<Identifier> playerCompleted,
            Set<Identifier> serverCompleted, Set<Identifier> openGates) {
        return isVisible(quest, openGates::contains)
                && prerequisitesMet(quest, definitions, playerCompleted, serverCompleted);
    }

    /** Whether the quest is shown: no visible gate, or its gate is open. */
    public static boolean isVisible(Quest quest, Predicate<Identifier> gateOpen) {
        return quest.visibleGate().map(gateOpen::test).orElse(true);
    }
}
