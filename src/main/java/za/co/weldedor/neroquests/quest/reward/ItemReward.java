/*
 * Grants an item reward in a fixed order: a custom quest first takes the reward from its escrow,
 * then the item id must be registered, then a player who cannot receive (or is offline) has the
 * whole count kept as owed. Otherwise as much as fits is inserted, and the refused rest is either
 * dropped at the player's feet in stacks or kept as owed, as the config chooses.
 */
package za.co.weldedor.neroquests.quest.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.custom.CustomQuests;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.RewardSpec;

/**
 * The {@code neroquests:item} reward: {@code count} of an item. What does not fit is dropped at the
 * player's feet or kept as owed, by config; a custom quest pays from its escrow.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:item", "item": id, "count": n}}.</p>
 */
public record ItemReward(Identifier item, int count) implements RewardSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "item");

    /**
     * The count must be at least 1 and defaults to 1.
     */
    public static final MapCodec<ItemReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("item").forGetter(ItemReward::item),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(ItemReward::count)
    ).apply(instance, ItemReward::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public void grant(RewardContext ctx) {
        // When the escrow cannot be taken, nothing is granted.
        if (ctx.quest().source() == QuestSource.CUSTOM && !CustomQuests.takeEscrow(ctx)) {
            return;
        }
        if (!BuiltInRegistries.ITEM.containsKey(item)) {
            // Warned once per missing item id, keyed by that id, so a repeatable quest does not
            // flood the log.
            RewardLog.warnOnce("item:" + item,
                    "[NeroQuests] Reward {} names item '{}', which is not registered here; granting nothing for it.",
                    TYPE_ID, item);
            return;
        }
        // A single-item stack serving as a template; the amount always travels separately as
        // count.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(item));
        ServerPlayer player = ctx.player();
        if (!OwedDelivery.canReceive(player)) {
            OwedDelivery.keepItem(ctx.server(), ctx.playerId(), player, stack, count, ctx.quest().id());
            return;
        }
        // Returns how many of count did not fit; 0 or less means all were placed.
        int refused = OwedDelivery.insert(player, stack, count);
        if (refused <= 0) {
            return;
        }
        if (NeroQuestsConfig.OWED_ITEMS_DROP_WHEN_FULL.get()) {
            // Drops in stacks of at most the item's maximum size: 150 refused with a stack size of
            // 64 drops 64, 64 and 22.
            for (int left = refused; left > 0; left -= stack.getMaxStackSize()) {
                player.drop(stack.copyWithCount(Math.min(left, stack.getMaxStackSize())), false, Prediction.SERVER_ONLY);
            }
        } else {
            // Only the refused part is kept as owed, since the rest is already in the inventory.
            OwedDelivery.keepItem(ctx.server(), ctx.playerId(), player, stack, refused, ctx.quest().id());
        }
    }
}
