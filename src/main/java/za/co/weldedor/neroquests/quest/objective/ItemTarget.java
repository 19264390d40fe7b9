/*
 * Selects item stacks by exact registry id or by tag membership, decoded inline beside the owning
 * objective's fields and validated so that exactly one form is set. Collect and craft objectives
 * call matches for each stack and use label for display.
 */
package za.co.weldedor.neroquests.quest.objective;

import java.util.Optional;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

/**
 * Which items count: exactly one of {@code item} (an exact id) or {@code tag} (an item tag), written
 * inline in the owning object.
 */
public record ItemTarget(Optional<Identifier> item, Optional<Identifier> tag) {

    public static final MapCodec<ItemTarget> MAP_CODEC = RecordCodecBuilder.<ItemTarget>mapCodec(inst -> inst.group(
        Identifier.CODEC.optionalFieldOf("item").forGetter(ItemTarget::item),
        Identifier.CODEC.optionalFieldOf("tag").forGetter(ItemTarget::tag)
    ).apply(inst, ItemTarget::new)).validate(ItemTarget::validate);

    private static DataResult<ItemTarget> validate(ItemTarget target) {
        // Equal presence means both fields or neither were given; both {"item":..,"tag":..} and {}
        // fail here.
        return target.item().isPresent() == target.tag().isPresent()
            ? DataResult.error(() -> "an item target takes exactly one of 'item' or 'tag'")
            : DataResult.success(target);
    }

    public boolean matches(ItemStack stack) {
        // Empty stacks are turned away before any id or tag lookup, so empty inventory slots add
        // nothing to a count.
        if (stack.isEmpty()) {
            return false;
        }
        if (this.item.isPresent()) {
            return this.item.get().equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        // Reached only when item is absent, and a target that passed validate then has tag set, so
        // get() finds a value.
        return stack.is(TagKey.create(Registries.ITEM, this.tag.get()));
    }

    /** The target as text: the id, or {@code #tag}. */
    public String label() {
        // For example, tag minecraft:logs gives "#minecraft:logs".
        return this.item.map(Identifier::toString).orElseGet(() -> "#" + this.tag.get());
    }
}
