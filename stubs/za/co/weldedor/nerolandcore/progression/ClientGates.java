// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.progression.ClientGates: the client's copy of its open gates
package za.co.weldedor.nerolandcore.progression;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** The gates open for the local player, as last synced from the server. */
public final class ClientGates {

    private static volatile Set<Identifier> open = Set.of();

    private ClientGates() {
    }

    /** Host-facing: replaces the synced set (the real Core does this from its own network). */
    public static void set(Set<Identifier> gates) {
        open = Set.copyOf(gates);
    }

    public static boolean isOpen(Identifier gate) {
        return gate != null && open.contains(gate);
    }
}
