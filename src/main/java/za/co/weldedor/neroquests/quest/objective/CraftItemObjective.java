/*
 * Declares the craft objective and its codec. It does not read the inventory;
 * QuestTriggers.itemCrafted credits it once per craft, adding the crafted stack's size when the
 * selector matches, so crafting a stack of 4 planks adds 4.
 */
package za.co.weldedor.neroquests.quest.objective;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;

/**
 * The {@code neroquests:craft_item} objective: craft {@code count} matching items, credited as
 * they are crafted.
 *
 * <p>Encoded shape: {@code {"type": "neroquests:craft_item", "item"|"tag": id, "count": n}}.</p>
 */
public record CraftItemObjective(ItemTarget selector, int count) implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "craft_item");

    /**
     * Count is optional and defaults to 1, and intRange rejects zero or negative values when
     * decoding, so a decoded objective never has a target below 1.
     */
    public static final MapCodec<CraftItemObjective> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
        ItemTarget.MAP_CODEC.forGetter(CraftItemObjective::selector),
        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(CraftItemObjective::count)
    ).apply(inst, CraftItemObjective::new));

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
