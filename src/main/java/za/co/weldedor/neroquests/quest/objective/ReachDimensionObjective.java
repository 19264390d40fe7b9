/*
 * Compares the id of the player's current level dimension with the configured one each time the
 * objective is measured. The reading is not held: after leaving the dimension it returns to 0 on
 * the next measure.
 */
package za.co.weldedor.neroquests.quest.objective;

import java.util.OptionalInt;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.engine.ObjectiveContext;

/**
 * The {@code neroquests:reach_dimension} objective: be in the dimension. Measured as 1 while the
 * player is there, otherwise 0.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:reach_dimension", "dimension": id}}.</p>
 */
public record ReachDimensionObjective(Identifier dimension) implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "reach_dimension");

    /**
     * The dimension field is required, so data without it fails to decode.
     */
    public static final MapCodec<ReachDimensionObjective> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        Identifier.CODEC.fieldOf("dimension").forGetter(ReachDimensionObjective::dimension)
    ).apply(inst, ReachDimensionObjective::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public OptionalInt measure(ObjectiveContext context) {
        // For example, a dimension of minecraft:the_nether while the player is in
        // minecraft:overworld gives 0.
        return OptionalInt.of(this.dimension.equals(context.player().level().dimension().identifier()) ? 1 : 0);
    }

    @Override
    public String contentLabel() {
        return this.dimension.toString();
    }
}
