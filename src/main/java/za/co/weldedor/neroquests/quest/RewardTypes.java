/*
 * Maps each reward type id to the codec for that reward's remaining fields, so a reward's type
 * picks how the rest is read. The table is built once from five types and cannot change
 * afterwards, and codecFor is its single lookup.
 */
package za.co.weldedor.neroquests.quest;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.reward.CurrencyReward;
import za.co.weldedor.neroquests.quest.reward.ItemReward;
import za.co.weldedor.neroquests.quest.reward.LootTableReward;
import za.co.weldedor.neroquests.quest.reward.ModHookReward;
import za.co.weldedor.neroquests.quest.reward.UnknownReward;
import za.co.weldedor.neroquests.quest.reward.XpReward;

/** The reward types by id; an unknown id decodes to an {@link UnknownReward} that keeps it. */
public final class RewardTypes {
    /**
     * Collectors.toUnmodifiableMap throws on a duplicate key, so two types sharing an id would
     * fail class loading rather than one quietly replacing the other.
     */
    private static final Map<Identifier, RewardType<?>> TYPES = List.of(
            new RewardType<>(ItemReward.TYPE_ID, ItemReward.CODEC),
            new RewardType<>(XpReward.TYPE_ID, XpReward.CODEC),
            new RewardType<>(CurrencyReward.TYPE_ID, CurrencyReward.CODEC),
            new RewardType<>(LootTableReward.TYPE_ID, LootTableReward.CODEC),
            new RewardType<>(ModHookReward.TYPE_ID, ModHookReward.CODEC)
    ).stream().collect(Collectors.toUnmodifiableMap(RewardType::id, Function.identity()));

    private RewardTypes() {
    }

    public static MapCodec<? extends RewardSpec> codecFor(Identifier typeId) {
        RewardType<?> type = TYPES.get(typeId);
        // A unit codec reads no fields and yields the same UnknownReward each time, so fields
        // under an unrecognised type are ignored while the id is kept.
        return type != null ? type.codec() : MapCodec.unit(new UnknownReward(typeId));
    }
}
