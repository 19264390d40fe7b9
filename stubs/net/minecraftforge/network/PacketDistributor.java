// Stand-in for Forge's net.minecraftforge.network.PacketDistributor: where a channel sends a payload.
package net.minecraftforge.network;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** A kind of target: {@code PLAYER.with(player)} (server to client) or {@code SERVER.noArg()} (client to server). */
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(false);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(true);

    private final boolean toServer;

    private PacketDistributor(boolean toServer) {
        this.toServer = toServer;
    }

    /** The target for {@code PLAYER}'s player. */
    public PacketTarget with(T player) {
        if (this.toServer) {
            throw new IllegalStateException("SERVER takes no argument; use noArg()");
        }
        return new PacketTarget((ServerPlayer) Objects.requireNonNull(player, "player"), false);
    }

    /** The target for {@code SERVER}. */
    public PacketTarget noArg() {
        if (!this.toServer) {
            throw new IllegalStateException("PLAYER needs a player; use with(player)");
        }
        return new PacketTarget(null, true);
    }

    /** A resolved target. */
    public static final class PacketTarget {
        final ServerPlayer player;
        final boolean toServer;

        private PacketTarget(ServerPlayer player, boolean toServer) {
            this.player = player;
            this.toServer = toServer;
        }
    }
}
