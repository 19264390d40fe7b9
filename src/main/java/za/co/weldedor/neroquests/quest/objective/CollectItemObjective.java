package za.co.weldedor.neroquests.quest.objective;

import java.util.OptionalInt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.engine.ObjectiveContext;

/**
 * The {@code neroquests:collect_item} objective: hold {@code count} matching items. Measured from
 * the inventory; with {@code consume} the items are taken when the quest completes.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:collect_item", "item"|"tag": id, "count": n,
 * "consume": bool}}.</p>
 */
public record CollectItemObjective(ItemTarget selector, int count, boolean consume) implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "collect_item");

    public static final MapCodec<CollectItemObjective> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        ItemTarget.MAP_CODEC.forGetter(CollectItemObjective::selector),
        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(CollectItemObjective::count),
        Codec.BOOL.optionalFieldOf("consume", false).forGetter(CollectItemObjective::consume)
    ).apply(inst, CollectItemObjective::new));

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public int target() {
        return this.count;
    }

    /** The matching items the player holds. */
    @Override
    public OptionalInt measure(ObjectiveContext context) {
        Inventory inventory = context.player().getInventory();
        int held = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (this.selector.matches(inventory.getItem(slot))) {
                held += inventory.getItem(slot).getCount();
            }
        }
        return OptionalInt.of(held);
    }

    @Override
    public String contentLabel() {
        return this.selector.label();
    }
}
