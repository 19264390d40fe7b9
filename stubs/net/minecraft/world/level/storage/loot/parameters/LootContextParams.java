// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParams: the loot roll parameters the mod passes.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Loot parameters. */
public final class LootContextParams {
    /** Where the loot is rolled. */
    public static final ContextKey<Vec3> ORIGIN = ContextKey.vanilla("origin");
    /** The entity the loot is rolled for. */
    public static final ContextKey<Entity> THIS_ENTITY = ContextKey.vanilla("this_entity");

    private LootContextParams() {
    }
}
