package za.co.weldedor.neroquests.quest.reward;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.custom.CustomLimits;
import za.co.weldedor.neroquests.custom.CustomRewardPolicy;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.RewardSpec;

/**
 * Grants a loot table's rolled drops straight to the player. Custom (editor-made) quests may not
 * grant one while escrow is on, and only from the {@link CustomRewardPolicy#lootPrefixes()
 * allow-listed prefixes}.
 *
 * <p>Drops go into the player's inventory; what does not fit is either dropped at the player's
 * feet or kept as owed items, depending on {@code OWED_ITEMS_DROP_WHEN_FULL}. Unknown tables log a
 * single {@link RewardLog#warnOnce} and grant nothing.
 */
public record LootTableReward(Identifier table) implements RewardSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "loot_table");

    public static final MapCodec<LootTableReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("table").forGetter(LootTableReward::table)
    ).apply(instance, LootTableReward::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    /** Whether {@code table} names a loot table present in the (reloadable) server registry. */
    public static boolean exists(MinecraftServer server, Identifier table) {
        // An unresolved table comes back as LootTable#EMPTY.
        return table != null && getLootTable(server, table) != LootTable.EMPTY;
    }

    private static LootTable getLootTable(MinecraftServer server, Identifier table) {
        return server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, table));
    }

    /** Whether {@code table} is present in an already known set of loaded loot table ids. */
    public static boolean exists(Collection<Identifier> loaded, Identifier table) {
        return table != null && loaded.contains(table);
    }

    @Override
    public void grant(RewardContext ctx) {
        MinecraftServer server = ctx.server();

        if (ctx.quest().source() == QuestSource.CUSTOM) {
            if (CustomLimits.current().escrow()) {
                tell(ctx, "message.neroquests.custom.escrow_loot_table");
                return;
            }
            if (!CustomRewardPolicy.lootTableAllowed(CustomRewardPolicy.lootPrefixes(), table)) {
                tell(ctx, "message.neroquests.custom.loot_table_not_allowed");
                return;
            }
        }

        if (!exists(server, table)) {
            RewardLog.warnOnce("loot_table:" + table,
                    "[NeroQuests] Reward {} names loot table '{}', which is not loaded here; granting nothing for it.",
                    TYPE_ID, table);
            return;
        }

        LootTable lootTable = getLootTable(server, table);
        ServerPlayer player = ctx.player();
        Vec3 origin = (player != null) ? player.position() : Vec3.ZERO;
        LootParams params = new LootParams.Builder(server.overworld())
                .withParameter(LootContextParams.ORIGIN, origin)
                .create(LootContextParamSets.CHEST);
        ObjectArrayList<ItemStack> drops = lootTable.getRandomItems(params);
        // Only a player who can receive items right now gets the drops directly; otherwise each
        // rolled stack is kept as its own owed entry.
        boolean live = OwedDelivery.canReceive(player);
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            if (!live || player == null) {
                OwedDelivery.keepItem(server, ctx.playerId(), player, drop, drop.getCount(), ctx.quest().id());
                continue;
            }
            int refused = OwedDelivery.insert(player, drop, drop.getCount());
            if (refused > 0) {
                if (NeroQuestsConfig.OWED_ITEMS_DROP_WHEN_FULL.get()) {
                    ItemStack leftover = drop.copyWithCount(refused);
                    player.drop(leftover, false, Prediction.SERVER_ONLY);
                } else {
                    OwedDelivery.keepItem(server, ctx.playerId(), player, drop, refused, ctx.quest().id());
                }
            }
        }
    }

    private static void tell(RewardContext ctx, String key) {
        if (ctx.player() != null) {
            ctx.player().sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD));
        }
    }
}
