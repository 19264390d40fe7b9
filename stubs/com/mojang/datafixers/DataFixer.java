// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.DataFixer: upgrades saved data from an older data version.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

/** Rewrites data of one type, written at {@code version}, into the form of {@code newVersion}. */
public interface DataFixer {
    <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion);
}
