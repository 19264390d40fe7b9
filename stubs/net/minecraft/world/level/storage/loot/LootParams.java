// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: the level and parameters of one loot roll.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

/** A loot roll's level (whose random is used), its parameters checked against the table's set. */
public final class LootParams {
    private final ServerLevel level;

    private LootParams(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return this.level;
    }

    /** Collects the parameters, then checks them against a parameter set. */
    public static final class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> parameters = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            this.parameters.put(key, value);
            return this;
        }

        /** The parameters; throws {@link IllegalArgumentException} when one is missing or not allowed by {@code set}. */
        public LootParams create(ContextKeySet set) {
            for (ContextKey<?> key : this.parameters.keySet()) {
                if (!set.allowed().contains(key)) {
                    throw new IllegalArgumentException("Parameter not allowed in this set: " + key.name());
                }
            }
            for (ContextKey<?> key : set.required()) {
                if (!this.parameters.containsKey(key)) {
                    throw new IllegalArgumentException("Missing required parameter: " + key.name());
                }
            }
            return new LootParams(this.level);
        }
    }
}
