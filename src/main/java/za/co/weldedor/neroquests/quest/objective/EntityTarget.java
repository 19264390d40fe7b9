package za.co.weldedor.neroquests.quest.objective;

import java.util.Optional;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * Which entities count: exactly one of {@code entity} (an exact type id) or {@code tag} (an entity
 * type tag), written inline in the owning object.
 */
public record EntityTarget(Optional<Identifier> entity, Optional<Identifier> tag) {

    public static final MapCodec<EntityTarget> MAP_CODEC = RecordCodecBuilder.<EntityTarget>mapCodec(inst -> inst.group(
        Identifier.CODEC.optionalFieldOf("entity").forGetter(EntityTarget::entity),
        Identifier.CODEC.optionalFieldOf("tag").forGetter(EntityTarget::tag)
    ).apply(inst, EntityTarget::new)).validate(EntityTarget::validate);

    private static DataResult<EntityTarget> validate(EntityTarget target) {
        return target.entity().isPresent() == target.tag().isPresent()
            ? DataResult.error(() -> "an entity target takes exactly one of 'entity' or 'tag'")
            : DataResult.success(target);
    }

    public boolean matches(EntityType<?> type) {
        if (this.entity.isPresent()) {
            return this.entity.get().equals(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        }
        return type.is(TagKey.create(Registries.ENTITY_TYPE, this.tag.get()));
    }

    /** The target as text: the id, or {@code #tag}. */
    public String label() {
        return this.entity.map(Identifier::toString).orElseGet(() -> "#" + this.tag.get());
    }
}
