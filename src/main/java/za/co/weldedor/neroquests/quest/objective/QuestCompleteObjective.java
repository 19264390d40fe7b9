/*
 * Treats another quest's completion as an objective by passing the quest id to
 * QuestStates.prerequisiteMet with the player's and the server's completed sets. That method
 * chooses which set applies, so the reading follows the referenced quest's scope. unknownTarget
 * also reports a reference to a quest id that is not defined.
 */
package za.co.weldedor.neroquests.quest.objective;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.QuestStates;
import za.co.weldedor.neroquests.quest.engine.ObjectiveContext;

/**
 * The {@code neroquests:quest_complete} objective: another quest is complete, in that quest's
 * own scope. Measured as 1 once it is.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:quest_complete", "quest": id}}.</p>
 */
public record QuestCompleteObjective(Identifier quest) implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "quest_complete");

    public static final MapCodec<QuestCompleteObjective> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        Identifier.CODEC.fieldOf("quest").forGetter(QuestCompleteObjective::quest)
    ).apply(inst, QuestCompleteObjective::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public OptionalInt measure(ObjectiveContext context) {
        // Both completed sets are always passed, so the choice between player and server
        // completion is made in prerequisiteMet, not here.
        return OptionalInt.of(QuestStates.prerequisiteMet(this.quest, context.definitions(),
            context.playerCompleted(), context.serverCompleted()) ? 1 : 0);
    }

    @Override
    public Optional<String> unknownTarget(MinecraftServer server, Set<Identifier> definedQuests) {
        // For example, quest a:b missing from definedQuests yields "unknown quest a:b"; an empty
        // Optional means the reference resolves.
        return definedQuests.contains(this.quest) ? Optional.empty() : Optional.of("unknown quest " + this.quest);
    }

    @Override
    public String contentLabel() {
        return this.quest.toString();
    }
}
