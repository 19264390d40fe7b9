// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.registry.RegistrationProvider: Core's loader-neutral registration
package za.co.weldedor.nerolandcore.registry;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registers one mod's entries in one built-in registry. Each entry is made and registered when
 * {@link #register} is called (the real Core defers this to the loader's registration phase).
 */
public final class RegistrationProvider<T> {

    private final Registry<T> registry;
    private final String modId;

    private RegistrationProvider(Registry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    /** The provider for {@code modId}'s entries in the built-in registry named by {@code registry}. */
    @SuppressWarnings("unchecked")
    public static <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registry, String modId) {
        Registry<?> target = BuiltInRegistries.REGISTRY.getValue(registry.identifier());
        if (target == null) {
            throw new IllegalArgumentException("No built-in registry " + registry.identifier());
        }
        return new RegistrationProvider<>((Registry<T>) target, Objects.requireNonNull(modId, "modId"));
    }

    /** Makes the entry {@code <modId>:<name>} with {@code factory} and registers it. */
    public RegistryEntry<T> register(String name, Function<Identifier, ? extends T> factory) {
        Identifier id = Identifier.fromNamespaceAndPath(modId, name);
        T value = Objects.requireNonNull(factory.apply(id), "factory made null for " + id);
        Registry.register(registry, id, value);
        return new RegistryEntry<>(value);
    }

    /** A registered entry. */
    public static final class RegistryEntry<T> {

        private final T value;

        private RegistryEntry(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }
    }
}
