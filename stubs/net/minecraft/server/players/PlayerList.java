// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players connected to a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The online players, in joining order. A player who leaves and joins again gets a new
 * {@link ServerPlayer} that keeps their inventory, experience and place (for the life of this
 * server). Operator levels are kept by UUID.
 */
public class PlayerList {
    private static final double SPAWN_X = 0.5;
    private static final double SPAWN_Y = 64;
    private static final double SPAWN_Z = 0.5;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> departed = new HashMap<>();
    private final Map<UUID, Integer> permissionLevels = new HashMap<>();
    private volatile BiConsumer<ServerPlayer, Component> messageListener =
            (player, message) -> System.out.println("[" + player.getScoreboardName() + "] " + message.getString());

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The online players (a read-only view). */
    public synchronized List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(this.players);
    }

    /** The online player with {@code id}, or null. */
    public synchronized ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : this.players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** The online player with this name (any letter case), or null. */
    public synchronized ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : this.players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Stand-in only: connects a player. A newcomer starts in the overworld at the spawn point; a
     * returning one where they left.
     *
     * @throws IllegalStateException when a player with {@code id} is already online
     */
    public synchronized ServerPlayer join(String name, UUID id) {
        if (getPlayer(id) != null) {
            throw new IllegalStateException("Player " + id + " is already online");
        }
        ServerLevel overworld = this.server.overworld();
        ServerPlayer player = new ServerPlayer(this.server, overworld, name, id);
        ServerPlayer previous = this.departed.remove(id);
        if (previous != null) {
            player.restoreFrom(previous);
        } else {
            player.setPos(SPAWN_X, SPAWN_Y, SPAWN_Z);
        }
        this.players.add(player);
        return player;
    }

    /** Stand-in only: disconnects {@code player} and removes it from the list. */
    public synchronized void leave(ServerPlayer player) {
        if (this.players.remove(player)) {
            player.disconnect();
            this.departed.put(player.getUUID(), player);
        }
    }

    /** Stand-in only: brings a dead player back to life at the overworld spawn point. */
    public synchronized ServerPlayer respawn(ServerPlayer player) {
        player.respawn(this.server.overworld(), SPAWN_X, SPAWN_Y, SPAWN_Z);
        return player;
    }

    /** Stand-in only: sets the operator level (0-4) of the player with {@code id}. */
    public synchronized void setPermissionLevel(UUID id, int level) {
        this.permissionLevels.put(id, Math.max(0, Math.min(4, level)));
    }

    /** The operator level of the player with {@code id}; 0 unless set. */
    public synchronized int getPermissionLevel(UUID id) {
        return this.permissionLevels.getOrDefault(id, 0);
    }

    /** Stand-in only: where system messages to players go (by default printed as {@code [<name>] <text>}). */
    public void setMessageListener(BiConsumer<ServerPlayer, Component> listener) {
        this.messageListener = listener;
    }

    /** Hands one system message to the listener (called by {@link ServerPlayer#sendSystemMessage}). */
    public void deliver(ServerPlayer player, Component message) {
        this.messageListener.accept(player, message);
    }
}
