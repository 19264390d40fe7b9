// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: the parameter sets of kinds of loot roll.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

import net.minecraft.util.context.ContextKeySet;

/** Parameter sets. */
public final class LootContextParamSets {
    /** A chest's loot: needs an origin, may name the opening entity. */
    public static final ContextKeySet CHEST =
            new ContextKeySet(Set.of(LootContextParams.ORIGIN), Set.of(LootContextParams.THIS_ENTITY));

    private LootContextParamSets() {
    }
}
