/*
 * Tests whether a configured gate id is among the open gates the quest engine reports for the
 * player, giving a reading of 0 or 1 each time the objective is measured.
 */
package za.co.weldedor.neroquests.quest.objective;

import java.util.OptionalInt;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.engine.ObjectiveContext;
import za.co.weldedor.neroquests.quest.engine.QuestEngine;

/**
 * The {@code neroquests:gate_open} objective: a NeroLandCore progression gate is open for the
 * player. Measured as 1 once it is.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:gate_open", "gate": id}}.</p>
 */
public record GateOpenObjective(Identifier gate) implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "gate_open");

    /**
     * The gate field is required, so data without it fails to decode.
     */
    public static final MapCodec<GateOpenObjective> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        Identifier.CODEC.fieldOf("gate").forGetter(GateOpenObjective::gate)
    ).apply(inst, GateOpenObjective::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public OptionalInt measure(ObjectiveContext context) {
        // The gate set is fetched again on every measure, so the reading falls back to 0 if the id
        // stops being listed; for example, open gates {a:x} and gate a:y give 0.
        return OptionalInt.of(QuestEngine.openGatesFor(context.player()).contains(this.gate) ? 1 : 0);
    }

    @Override
    public String contentLabel() {
        return this.gate.toString();
    }
}
