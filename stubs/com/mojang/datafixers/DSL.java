// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.DSL: here only the names of the data types a fixer upgrades.
package com.mojang.datafixers;

/** The data-fixer type language; only type references are needed. */
public interface DSL {
    /** Names one kind of saved data (such as an item stack). */
    interface TypeReference {
        String typeName();
    }
}
