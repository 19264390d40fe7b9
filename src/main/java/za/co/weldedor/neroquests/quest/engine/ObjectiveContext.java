package za.co.weldedor.neroquests.quest.engine;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestScope;

/**
 * The reactive dispatcher's expansion context: who the pass is for, at which scope, and the
 * completion/definition snapshots the predicates evaluate against.
 *
 * @param player          the dispatching player
 * @param scope           the scope the dispatching event belongs to
 * @param completedQuests snapshot of the evaluating scope's completed-quest set
 * @param quest           the quest being evaluated
 * @param playerCompleted the PLAYER scope's completed set
 * @param serverCompleted the server-shared completed set
 * @param definitions     the resolved quest map (for chapter / prerequisite resolution)
 */
public record ObjectiveContext(MinecraftServer server, ServerPlayer player, QuestScope scope,
                               Set<Identifier> completedQuests, Identifier quest,
                               Set<Identifier> playerCompleted, Set<Identifier> serverCompleted,
                               Map<Identifier, Quest> definitions) {

    /** Convenience for contexts where every predicate scope views the same set. */
    public ObjectiveContext(MinecraftServer server, ServerPlayer player, QuestScope scope,
                            Set<Identifier> completedQuests, Identifier quest) {
        this(server, player, scope, completedQuests, quest, completedQuests, completedQuests, Map.of());
    }
}
