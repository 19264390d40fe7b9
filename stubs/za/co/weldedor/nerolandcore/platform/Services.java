// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.platform.Services: Core's loader-neutral platform lookups
package za.co.weldedor.nerolandcore.platform;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Core's platform services. Only the mod list is modelled; the loader that knows it is the host,
 * which hands it over through {@link #setModList}.
 */
public final class Services {

    /** The current loader's platform helper. */
    public static final Platform PLATFORM = new Platform();

    private static final Set<String> DEFAULT_MODS = Set.of("minecraft", "nerolandcore");

    private static volatile Predicate<String> modList = DEFAULT_MODS::contains;

    private Services() {
    }

    /** Host-facing: tells which mod ids the loader has loaded (default: minecraft and nerolandcore). */
    public static void setModList(Predicate<String> loaded) {
        modList = Objects.requireNonNull(loaded, "loaded");
    }

    /** Platform queries answered from the host's mod list. */
    public static final class Platform {

        private Platform() {
        }

        /** True when the mod with that id is loaded on the current loader. */
        public boolean isModLoaded(String modId) {
            return modId != null && modList.test(modId);
        }
    }
}
