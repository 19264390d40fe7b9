package za.co.weldedor.neroquests.quest.objective;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;

/**
 * The {@code neroquests:custom_event} objective: {@code count} events fired on a channel by a
 * player, by another mod or a command. With {@code event_scope}, only events fired with that
 * scope count.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:custom_event", "channel": id, "count": n,
 * "event_scope": text}}.</p>
 */
public record CustomEventObjective(Identifier channel, int count, Optional<String> eventScope)
    implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "custom_event");

    public static final MapCodec<CustomEventObjective> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        Identifier.CODEC.fieldOf("channel").forGetter(CustomEventObjective::channel),
        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(CustomEventObjective::count),
        Codec.STRING.optionalFieldOf("event_scope").forGetter(CustomEventObjective::eventScope)
    ).apply(inst, CustomEventObjective::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public int target() {
        return this.count;
    }

    /** Whether an event fired on {@code channel} with {@code scope} (may be null) counts. */
    public boolean accepts(Identifier firedChannel, String scope) {
        return this.channel.equals(firedChannel) && this.eventScope.map(wanted -> wanted.equals(scope)).orElse(true);
    }

    @Override
    public String contentLabel() {
        return this.channel.toString();
    }
}
