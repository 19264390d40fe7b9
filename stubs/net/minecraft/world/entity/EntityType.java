// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: a kind of entity; a few vanilla ones, registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;

/**
 * An entity kind. The vanilla ones here (every other vanilla id is unknown) come with the tags
 * {@code minecraft:undead} (zombie, skeleton) and {@code minecraft:skeletons} (skeleton).
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player");
    public static final EntityType<LivingEntity> ZOMBIE = register("zombie");
    public static final EntityType<LivingEntity> SKELETON = register("skeleton");
    public static final EntityType<LivingEntity> CREEPER = register("creeper");
    public static final EntityType<LivingEntity> SPIDER = register("spider");
    public static final EntityType<LivingEntity> COW = register("cow");
    public static final EntityType<LivingEntity> PIG = register("pig");
    public static final EntityType<LivingEntity> SHEEP = register("sheep");
    public static final EntityType<LivingEntity> CHICKEN = register("chicken");
    public static final EntityType<LivingEntity> ENDERMAN = register("enderman");
    public static final EntityType<LivingEntity> VILLAGER = register("villager");
    public static final EntityType<LivingEntity> ENDER_DRAGON = register("ender_dragon");

    static {
        // The game fills entity type tags from data packs, where undead also holds many other
        // mobs.
        tag("undead", ZOMBIE, SKELETON);
        tag("skeletons", SKELETON);
    }

    private EntityType() {
    }

    private static <T extends Entity> EntityType<T> register(String name) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>());
    }

    private static void tag(String name, EntityType<?>... types) {
        BuiltInRegistries.ENTITY_TYPE.bindTag(
                TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name)), List.of(types));
    }

    /** Whether this kind is in {@code tag} of {@link BuiltInRegistries#ENTITY_TYPE}. */
    public boolean is(TagKey<EntityType<?>> tag) {
        for (Holder<EntityType<?>> holder : BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(tag)) {
            if (holder.value() == this) {
                return true;
            }
        }
        return false;
    }

    /** The kind's id. */
    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered" : id.toString();
    }
}
