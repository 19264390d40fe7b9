/*
 * Grants experience when a quest completes. If OwedDelivery.canReceive refuses the player, the
 * amount is instead recorded as owed against the player id and quest, and OwedDelivery.deliver
 * hands it over later, as QuestTriggers does on join and respawn.
 */
package za.co.weldedor.neroquests.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.RewardSpec;

/**
 * The {@code neroquests:xp} reward: experience points, kept as owed while the player cannot take
 * them.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:xp", "amount": n}}.</p>
 */
public record XpReward(int amount) implements RewardSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "xp");

    /**
     * The amount is required and must be at least 1, so a decoded reward never gives or owes zero
     * or a negative amount.
     */
    public static final MapCodec<XpReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("amount").forGetter(XpReward::amount)
    ).apply(instance, XpReward::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public void grant(RewardContext ctx) {
        // The check decides between granting now and owing later.
        if (OwedDelivery.canReceive(ctx.player())) {
            ctx.player().giveExperiencePoints(amount);
        } else {
            OwedDelivery.keepXp(ctx.server(), ctx.playerId(), ctx.player(), amount, ctx.quest().id());
        }
    }
}
