package za.co.weldedor.neroquests.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.compat.neroeconomy.EconomyCompat;
import za.co.weldedor.neroquests.custom.CustomRewardPolicy;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.RewardSpec;

/**
 * The {@code neroquests:currency} reward: an amount of a currency, Core credits by default, paid
 * through {@link CurrencyPayouts}. With {@code once_per_world} only the first completion in the
 * world is paid; a custom quest pays from the daily pool its config caps.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:currency", "currency": id, "amount": n,
 * "once_per_world": bool}}.</p>
 */
public record CurrencyReward(Identifier currency, long amount, boolean oncePerWorld) implements RewardSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "currency");

    /** Core's credits. */
    public static final Identifier DEFAULT_CURRENCY = Identifier.fromNamespaceAndPath("nerolandcore", "credits");

    public static final MapCodec<CurrencyReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.optionalFieldOf("currency", DEFAULT_CURRENCY).forGetter(CurrencyReward::currency),
            Codec.LONG.fieldOf("amount").forGetter(CurrencyReward::amount),
            Codec.BOOL.optionalFieldOf("once_per_world", false).forGetter(CurrencyReward::oncePerWorld)
    ).apply(instance, CurrencyReward::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public void grant(RewardContext ctx) {
        if (amount <= 0) {
            return;
        }
        if (oncePerWorld && !QuestProgressState.get(ctx.server()).claimOncePerWorld(ctx.quest().id(), ctx.rewardIndex())) {
            return;
        }
        // Custom quests share one daily pool of credits, server-wide.
        long paid = ctx.quest().source() != QuestSource.CUSTOM ? amount : CustomRewardPolicy.BUDGET.takeCredits(
                amount, System.currentTimeMillis(), CustomRewardPolicy.currencyDailyCap());
        if (paid > 0) {
            CurrencyPayouts.pay(ctx.server(), ctx.playerId(), ctx.player(), currency, paid, EconomyCompat.REASON_QUEST,
                    CurrencyPayouts.QUEST_KEY_PREFIX, ctx.quest().id());
        }
    }
}
