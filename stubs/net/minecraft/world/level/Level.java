// Stand-in for Minecraft's net.minecraft.world.level.Level: one dimension of a world.
package net.minecraft.world.level;

import java.util.Random;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A dimension, with its own random source. */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");
    public static final ResourceKey<Level> END = dimension("the_end");

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean clientSide;
    /**
     * A java.util.Random, where Minecraft's Level.getRandom returns a RandomSource.
     */
    private final Random random = new Random();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    /** The level's random source; call {@code setSeed} on it for repeatable rolls. */
    public Random getRandom() {
        return this.random;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + this.dimension.identifier() + "]";
    }
}
