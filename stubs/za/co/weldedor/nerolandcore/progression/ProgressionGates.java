// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.progression.ProgressionGates: which gates are open, per server
package za.co.weldedor.nerolandcore.progression;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * Open gates, kept in memory per server. A gate declared with SERVER scope opens for everyone;
 * any other gate (undeclared ones too) opens for one player. Requirements are not checked.
 */
public final class ProgressionGates {

    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();
    private static final List<BiConsumer<UUID, Set<Identifier>>> LISTENERS = new CopyOnWriteArrayList<>();

    /** One server's open gates. */
    private static final class State {
        private final Set<Identifier> serverWide = new LinkedHashSet<>();
        private final Map<UUID, Set<Identifier>> perPlayer = new HashMap<>();

        private Set<Identifier> openFor(UUID player) {
            Set<Identifier> open = new LinkedHashSet<>(serverWide);
            open.addAll(perPlayer.getOrDefault(player, Set.of()));
            return Set.copyOf(open);
        }
    }

    private ProgressionGates() {
    }

    /**
     * Host-facing: told a player's open gates whenever they change (the real Core syncs them to
     * the client; a host hands them to {@link ClientGates#set}).
     */
    public static void onChange(BiConsumer<UUID, Set<Identifier>> listener) {
        LISTENERS.add(Objects.requireNonNull(listener, "listener"));
    }

    /** Opens {@code gate} for {@code player} (for everyone if it is server-scoped); true if it was not open yet. */
    public static boolean open(MinecraftServer server, UUID player, Identifier gate) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(gate, "gate");
        Gate definition = GateDefinitions.forServer(server).get(gate);
        boolean serverWide = definition != null && definition.scope() == GateScope.SERVER;
        Map<UUID, Set<Identifier>> changed = new HashMap<>();
        synchronized (STATES) {
            State state = state(server);
            if (state.openFor(player).contains(gate)) {
                return false;
            }
            Set<UUID> affected = new LinkedHashSet<>();
            affected.add(player);
            if (serverWide) {
                state.serverWide.add(gate);
                affected.addAll(state.perPlayer.keySet());
                server.getPlayerList().getPlayers().forEach(online -> affected.add(online.getUUID()));
            } else {
                state.perPlayer.computeIfAbsent(player, p -> new LinkedHashSet<>()).add(gate);
            }
            affected.forEach(id -> changed.put(id, state.openFor(id)));
        }
        changed.forEach((id, open) -> LISTENERS.forEach(listener -> listener.accept(id, open)));
        return true;
    }

    public static boolean isOpen(MinecraftServer server, UUID player, Identifier gate) {
        return openGates(server, player).contains(gate);
    }

    /** Every gate open for {@code player}, server-wide ones included. */
    public static Set<Identifier> openGates(MinecraftServer server, UUID player) {
        synchronized (STATES) {
            return state(server).openFor(player);
        }
    }

    private static State state(MinecraftServer server) {
        return STATES.computeIfAbsent(Objects.requireNonNull(server, "server"), s -> new State());
    }
}
