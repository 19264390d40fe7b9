// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the registries fixed at start-up (items, entity types, creative tabs).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The built-in registries. Loading this class loads {@link Items} and {@link EntityType}, whose
 * vanilla entries and tags register themselves here. Mods add their entries with
 * {@link Registry#register}.
 */
public final class BuiltInRegistries {
    /** Every registry below, by its key's id. */
    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    public static final Registry<Item> ITEM = registry(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registry(Registries.CREATIVE_MODE_TAB);

    static {
        initialize(Items.class);
        initialize(EntityType.class);
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> registry(ResourceKey<Registry<T>> key) {
        return Registry.register(REGISTRY, key.identifier(), new Registry<>(key));
    }

    private static void initialize(Class<?> content) {
        try {
            Class.forName(content.getName(), true, content.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
