// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (a player or the server console).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The source of a command: a player (their operator level from the player list, messages through
 * {@link ServerPlayer#sendSystemMessage}) or the console (level 4, messages printed as
 * {@code [Server] <text>}).
 */
public class CommandSourceStack {
    private static final int CONSOLE_LEVEL = 4;

    private final MinecraftServer server;
    private final ServerPlayer player;

    /** Stand-in only: the source for {@code player}, or for the console when it is null. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /** The player, or null for the console. */
    public ServerPlayer getPlayer() {
        return this.player;
    }

    /** The entity running the command (the player), or null. */
    public Entity getEntity() {
        return this.player;
    }

    /** The player's name, or {@code Server}. */
    public String getTextName() {
        return this.player != null ? this.player.getScoreboardName() : "Server";
    }

    /** Whether the source's operator level is at least {@code level}. */
    public boolean hasPermission(int level) {
        return (this.player != null ? this.player.getPermissionLevel() : CONSOLE_LEVEL) >= level;
    }

    /**
     * Tells the source that the command worked; with {@code broadcastToOps}, the other online
     * operators (level 2) see it too, as grey italic {@code [<name>: <text>]}.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        sendSystemMessage(text);
        if (broadcastToOps) {
            Component note = Component.literal("[" + getTextName() + ": ").append(text).append("]")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer op : this.server.getPlayerList().getPlayers()) {
                if (op != this.player && op.hasPermissions(2)) {
                    op.sendSystemMessage(note);
                }
            }
        }
    }

    /** Tells the source that the command failed, in red. */
    public void sendFailure(Component message) {
        sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (this.player != null) {
            this.player.sendSystemMessage(message);
        } else {
            System.out.println("[Server] " + message.getString());
        }
    }
}
