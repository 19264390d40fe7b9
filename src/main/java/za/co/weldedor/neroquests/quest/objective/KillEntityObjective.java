package za.co.weldedor.neroquests.quest.objective;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;

/**
 * The {@code neroquests:kill_entity} objective: defeat {@code count} matching entities, credited
 * as they die by the player's hand.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:kill_entity", "entity"|"tag": id, "count": n}}.</p>
 */
public record KillEntityObjective(EntityTarget selector, int count) implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "kill_entity");

    public static final MapCodec<KillEntityObjective> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        EntityTarget.MAP_CODEC.forGetter(KillEntityObjective::selector),
        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(KillEntityObjective::count)
    ).apply(inst, KillEntityObjective::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public int target() {
        return this.count;
    }

    @Override
    public String contentLabel() {
        return this.selector.label();
    }
}
