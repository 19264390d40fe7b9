package za.co.weldedor.neroquests.custom;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.objective.QuestCompleteObjective;

/**
 * Quest dependency edges and cycle detection over them.
 */
public final class CustomGraph {
    private CustomGraph() {}

    /**
     * For every quest, its declared prerequisites plus any
     * {@link QuestCompleteObjective} arcs — the edges {@link #createsCycle} walks.
     */
    public static Map<Identifier, Set<Identifier>> dependencies(Collection<Quest> quests) {
        // Insertion order follows the given collection.
        Map<Identifier, Set<Identifier>> out = new LinkedHashMap<>();
        for (Quest quest : quests) {
            out.put(quest.id(), dependenciesOf(quest));
        }
        return out;
    }

    public static Set<Identifier> dependenciesOf(Quest quest) {
        // A quest that is both a prerequisite and an objective target appears only once.
        Set<Identifier> deps = new LinkedHashSet<>(quest.prerequisites());
        for (ObjectiveSpec objective : quest.objectives()) {
            if (objective instanceof QuestCompleteObjective complete) {
                deps.add(complete.quest());
            }
        }
        return deps;
    }

    /**
     * @param graph the current dependency edges, keyed by quest id.
     * @param subject the quest being (re)written.
     * @param newDeps the {@code subject}'s dependency set AFTER the write.
     * @return true iff {@code subject} is reachable from any of {@code newDeps}
     *         through {@code graph} — i.e. writing this edge set would close a
     *         cycle. Iterative BFS, so a long chain cannot blow the stack.
     */
    public static boolean createsCycle(Map<Identifier, ? extends Collection<Identifier>> graph,
                                       Identifier subject, Collection<Identifier> newDeps) {
        // The search starts from the new dependencies, so the subject's old edges in the graph are
        // never followed. Empty newDeps gives false, and newDeps containing the subject gives true
        // at once.
        Deque<Identifier> frontier = new ArrayDeque<>(newDeps);
        Set<Identifier> visited = new HashSet<>();
        while (!frontier.isEmpty()) {
            Identifier current = frontier.poll();
            // Tested before the visited check, so the subject is caught the first time it is
            // reached.
            if (current.equals(subject)) {
                return true;
            }
            // Skips ids already expanded, so an existing cycle elsewhere in the graph cannot loop
            // forever.
            if (!visited.add(current)) {
                continue;
            }
            Collection<Identifier> next = graph.get(current);
            // An id with no entry in the graph is treated as having no dependencies.
            if (next != null) {
                frontier.addAll(next);
            }
        }
        return false;
    }
}
