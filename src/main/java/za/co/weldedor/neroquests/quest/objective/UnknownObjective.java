package za.co.weldedor.neroquests.quest.objective;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;

/**
 * Placeholder for a quest objective whose {@code type} id has no registered
 * codec.
 */
public record UnknownObjective(Identifier typeId) implements ObjectiveSpec {
}
