// Stand-in for Minecraft's net.minecraft.util.datafix.fixes.References: the data types the game's fixer knows.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

/** Type references. */
public final class References {
    public static final DSL.TypeReference ITEM_STACK = reference("item_stack");

    private References() {
    }

    private static DSL.TypeReference reference(String name) {
        return new DSL.TypeReference() {
            @Override
            public String typeName() {
                return name;
            }

            @Override
            public String toString() {
                return "@" + name;
            }
        };
    }
}
