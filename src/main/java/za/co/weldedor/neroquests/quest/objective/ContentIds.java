package za.co.weldedor.neroquests.quest.objective;

import java.util.Set;

import za.co.weldedor.nerolandcore.platform.Services;

/**
 * Namespace introspection for unknown-target detection.
 *
 * <ul>
 *   <li>{@code minecraft}, {@code neroquests} and {@code nerolandcore} are
 *       always present and treated as closed namespaces: an unknown entry
 *       under them is definitionally wrong.</li>
 *   <li>Other namespaces are checked only by their mod id via
 *       {@link Services#PLATFORM}.</li>
 * </ul>
 */
public final class ContentIds {

    /** Namespaces that are always present and treated as closed sets. */
    private static final Set<String> ALWAYS_PRESENT = Set.of("minecraft", "neroquests", "nerolandcore");

    /**
     * The ecosystem's own mod ids: always known, for
     * {@code require_eco_mods}, whether or not the optional mod is loaded.
     */
    private static final Set<String> ECOSYSTEM_MOD_IDS = Set.of(
        "nerolandcore", "neroquests", "nerospace", "nerotech", "neropower",
        "nerologistics", "nerocolonies", "neroeconomy", "nerolink",
        "neroagriculture", "nerocreatures", "nerodecor", "neroevents",
        "nerofactions", "neronotes", "neroruins", "nerosecurity",
        "nerocompanion");

    private ContentIds() {}

    /** Whether entries under this namespace belong to an always-present or a loaded mod. */
    public static boolean ownedByLoadedMod(String namespace) {
        return ALWAYS_PRESENT.contains(namespace) || Services.PLATFORM.isModLoaded(namespace);
    }

    /**
     * Whether the namespace is one of the always-present closed namespaces,
     * so an unknown path under it is definitionally wrong.
     */
    public static boolean closedNamespace(String namespace) {
        return ALWAYS_PRESENT.contains(namespace);
    }

    /**
     * Whether a {@code require_eco_mods} id names a known mod: one of the
     * ecosystem's own (above), or one loaded in this instance.
     */
    public static boolean isModId(String namespace) {
        return ECOSYSTEM_MOD_IDS.contains(namespace) || Services.PLATFORM.isModLoaded(namespace);
    }

    /** Whether this instance has the named mod loaded. */
    public static boolean modLoaded(String namespace) {
        return Services.PLATFORM.isModLoaded(namespace);
    }
}
