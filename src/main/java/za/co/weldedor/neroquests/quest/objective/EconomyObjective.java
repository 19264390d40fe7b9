/*
 * Decodes an economy objective from data with a map codec and rejects one that names both an item
 * and a tag. It then scores each economy activity against that objective. creditEconomy first
 * drops null, non-positive or wrong-direction activity, then applies the item or tag filter except
 * for earned activity, and returns the amount capped to an int. The nested enum both parses the
 * event name and maps each direction to the matching activity kind. target and contentLabel expose
 * the required count and a label built from the type id and event.
 */
package za.co.weldedor.neroquests.quest.objective;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.engine.EconomyActivity;
import za.co.weldedor.neroquests.quest.engine.ObjectiveContext;

/**
 * The {@code neroquests:economy} objective: count credits moved through
 * economy activity, optionally narrowed to one traded item or item tag.
 *
 * <p>{@code event} narrows by direction: {@code sold}, {@code bought} or
 * {@code earned}. For {@code earned} the item/tag filter is not applied.
 * An item id that is not registered never matches a tag filter.</p>
 */
public record EconomyObjective(Event event, Optional<Identifier> item, Optional<Identifier> tag,
                               int count) implements ObjectiveSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "economy");

    /**
     * flatXmap runs validateTarget when decoding and when encoding, so an objective with both
     * filters fails either way; count defaults to 1 and must be at least 1.
     */
    public static final MapCodec<EconomyObjective> CODEC = RecordCodecBuilder.<EconomyObjective>mapCodec(inst -> inst.group(
        Event.CODEC.fieldOf("event").forGetter(EconomyObjective::event),
        Identifier.CODEC.optionalFieldOf("item").forGetter(EconomyObjective::item),
        Identifier.CODEC.optionalFieldOf("tag").forGetter(EconomyObjective::tag),
        Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(EconomyObjective::count)
    ).apply(inst, EconomyObjective::new)).flatXmap(EconomyObjective::validateTarget, EconomyObjective::validateTarget);

    /** Both filters at once is refused at load time. */
    private static DataResult<EconomyObjective> validateTarget(EconomyObjective objective) {
        return objective.item().isPresent() && objective.tag().isPresent()
            ? DataResult.error(() -> "an economy objective takes at most one of 'item' or 'tag'")
            : DataResult.success(objective);
    }

    public enum Event {
        SOLD, BOUGHT, EARNED;

        public static final Codec<Event> CODEC = Codec.STRING.comapFlatMap(
            Event::parse,
            e -> e.name().toLowerCase(Locale.ROOT));

        private static DataResult<Event> parse(String name) {
            try {
                // The name is trimmed and upper-cased first, so " Sold " parses as SOLD, while
                // encoding writes the lower-case name back.
                return DataResult.success(valueOf(name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                return DataResult.error(() -> "Unknown economy event '" + name + "'; expected one of sold, bought, earned");
            }
        }

        boolean accepts(EconomyActivity.Kind kind) {
            return switch (this) {
                case SOLD -> kind == EconomyActivity.Kind.SOLD;
                case BOUGHT -> kind == EconomyActivity.Kind.BOUGHT;
                case EARNED -> kind == EconomyActivity.Kind.EARNED;
            };
        }
    }

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public int target() {
        return this.count;
    }

    @Override
    public int creditEconomy(EconomyActivity activity, ObjectiveContext context) {
        // A zero or negative amount credits nothing, even when the kind matches the event.
        if (activity == null || activity.amount() <= 0 || !this.event.accepts(activity.kind())) {
            return 0;
        }
        // Earned activity skips the filter, so a set item or tag never blocks it.
        if (this.event != Event.EARNED && !this.matchesItem(activity.itemId())) {
            return 0;
        }
        // Amounts above Integer.MAX_VALUE are capped before the cast, so the cast cannot wrap to a
        // negative number; an amount of 3000000000 credits 2147483647.
        return (int) Math.min(activity.amount(), Integer.MAX_VALUE);
    }

    /** {@code true} when the traded item passes the identifier/tag filter. */
    private boolean matchesItem(String itemId) {
        if (this.item.isEmpty() && this.tag.isEmpty()) {
            return true;
        }
        // With a filter set, a null or unparsable item id fails it; with no filter the method has
        // already returned true.
        Identifier traded = itemId == null ? null : Identifier.tryParse(itemId);
        if (traded == null) {
            return false;
        }
        if (this.item.isPresent()) {
            return this.item.get().equals(traded);
        }
        // An unregistered item cannot be in the tag.
        if (!BuiltInRegistries.ITEM.containsKey(traded)) {
            return false;
        }
        // Tag membership is checked on a new one-item stack of the registered item.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(traded))
            .is(TagKey.create(Registries.ITEM, this.tag.get()));
    }

    @Override
    public String contentLabel() {
        // A sold objective gives "neroquests:economy/sold".
        return TYPE_ID + "/" + this.event.name().toLowerCase(Locale.ROOT);
    }
}
