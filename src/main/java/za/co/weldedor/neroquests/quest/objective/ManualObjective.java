package za.co.weldedor.neroquests.quest.objective;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.engine.QuestEngine;

/**
 * The {@code neroquests:manual} objective: a fulfillment step nothing
 * else can observe, described by its label.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:manual", "label": "…"}}.
 * The label must have 1 to 256 characters, checked in the codec's
 * {@code flatXmap}.</p>
 *
 * <p>The credit from {@link #creditFor(Identifier)} counts only for the
 * quest it is addressed to.</p>
 */
public record ManualObjective(String label) implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "manual");

    private static final Codec<String> LABEL = Codec.STRING.flatXmap(
        ManualObjective::validateLabel, ManualObjective::validateLabel);

    private static DataResult<String> validateLabel(String label) {
        return label.length() >= 1 && label.length() <= 256
            ? DataResult.success(label)
            : DataResult.error(() -> "a manual objective label must have 1 to 256 characters");
    }

    public static final MapCodec<ManualObjective> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        LABEL.fieldOf("label").forGetter(ManualObjective::label)
    ).apply(inst, ManualObjective::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    /**
     * A credit function that gives 1 to a manual objective only when the
     * context's quest is {@code quest}, and 0 otherwise.
     */
    public static QuestEngine.Credit creditFor(Identifier quest) {
        return (objective, context) ->
            objective instanceof ManualObjective && quest.equals(context.quest()) ? 1 : 0;
    }

    @Override
    public String contentLabel() {
        return TYPE_ID.toString();
    }
}
