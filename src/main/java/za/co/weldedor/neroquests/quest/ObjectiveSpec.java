package za.co.weldedor.neroquests.quest;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroquests.quest.engine.EconomyActivity;
import za.co.weldedor.neroquests.quest.engine.ObjectiveContext;

/** A single quest objective. */
public interface ObjectiveSpec {

    Codec<ObjectiveSpec> CODEC = Identifier.CODEC.dispatch("type", ObjectiveSpec::typeId, ObjectiveTypes::codecFor);

    Identifier typeId();

    /** How much progress completes the objective. */
    default int target() {
        return 1;
    }

    /** The credit one economy event gives this objective. */
    default int creditEconomy(EconomyActivity activity, ObjectiveContext context) {
        return 0;
    }

    /** The current value of a polled, state-based objective; empty for one credited by events. */
    default OptionalInt measure(ObjectiveContext context) {
        return OptionalInt.empty();
    }

    /** Whether the content the objective aims at exists in this world. */
    default boolean contentPresent(ObjectiveContext context) {
        return true;
    }

    /** Why the objective's target is unknown at load time; empty when it is fine. */
    default Optional<String> unknownTarget(MinecraftServer server, Set<Identifier> definedQuests) {
        return Optional.empty();
    }

    /** The object of interest, for NeroLink's objective text. */
    default String contentLabel() {
        return typeId().toString();
    }
}
