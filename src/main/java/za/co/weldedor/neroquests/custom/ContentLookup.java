package za.co.weldedor.neroquests.custom;

import net.minecraft.resources.Identifier;

/**
 * Where a custom quest's object references are checked to exist: the live
 * server can implement it over its registries and loaded content, tests over
 * in-memory sets, so the rules are verifiable with no game running.
 */
public interface ContentLookup {
    /**
     * Each boolean query reports whether the id exists in that category. Tags are asked separately
     * from single objects.
     */
    boolean item(Identifier id);

    boolean itemTag(Identifier id);

    /** One item's max stack size. */
    int maxStackSize(Identifier id);

    boolean entity(Identifier id);

    boolean entityTag(Identifier id);

    boolean dimension(Identifier id);

    boolean structure(Identifier id);

    boolean structureTag(Identifier id);

    boolean gate(Identifier id);

    boolean channel(Identifier id);

    boolean quest(Identifier id);

    boolean lootTable(Identifier id);

    boolean currency(Identifier id);
}
