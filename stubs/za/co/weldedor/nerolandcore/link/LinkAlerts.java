// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.link.LinkAlerts: the per-server store behind NeroLink's banner
package za.co.weldedor.nerolandcore.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** Each player's current link alerts on one server, kept in memory. */
public final class LinkAlerts {

    private static final Map<MinecraftServer, LinkAlerts> STORES = new WeakHashMap<>();

    private final Map<UUID, List<LinkAlert>> alerts = new HashMap<>();

    private LinkAlerts() {
    }

    /** The alert store of {@code server}. */
    public static LinkAlerts get(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        synchronized (STORES) {
            return STORES.computeIfAbsent(server, s -> new LinkAlerts());
        }
    }

    /** The player's current alerts, oldest first. */
    public synchronized List<LinkAlert> list(UUID player) {
        return List.copyOf(alerts.getOrDefault(player, List.of()));
    }

    /** Adds {@code alert} for the player, replacing the one with the same id in place. */
    public synchronized void raise(MinecraftServer server, UUID player, LinkAlert alert) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(alert, "alert");
        List<LinkAlert> own = alerts.computeIfAbsent(player, p -> new ArrayList<>());
        for (int i = 0; i < own.size(); i++) {
            if (own.get(i).id().equals(alert.id())) {
                own.set(i, alert);
                return;
            }
        }
        own.add(alert);
    }
}
