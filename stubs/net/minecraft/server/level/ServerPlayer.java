// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Prediction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A player on the server. System messages go to the player list's message listener while the
 * player is connected; dropped stacks go to the level's list of dropped items.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private boolean disconnected;

    /** Made by the player list when a player joins. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID id) {
        super(level, name);
        this.server = server;
        setUUID(id);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /** Shows {@code message} to the player; nothing happens once they have disconnected. */
    public void sendSystemMessage(Component message) {
        if (!this.disconnected) {
            this.server.getPlayerList().deliver(this, message);
        }
    }

    public boolean hasDisconnected() {
        return this.disconnected;
    }

    /** Marks the player as gone (the player list does this when they leave). */
    public void disconnect() {
        this.disconnected = true;
    }

    /** The host has no spectator mode: never. */
    public boolean isSpectator() {
        return false;
    }

    /** The player's operator level, 0-4, as set in the player list. */
    public int getPermissionLevel() {
        return this.server.getPlayerList().getPermissionLevel(getUUID());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    /** A command source for this player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this.server, this);
    }

    /**
     * Drops {@code stack} into the level.
     *
     * @return the stack put in the level's dropped items, or null for an empty stack (the game
     *         gives the item entity instead)
     */
    public ItemStack drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemStack dropped = stack.copy();
        level().droppedItems().add(dropped);
        return dropped;
    }

    /** Moves the player to {@code level} at the given position. */
    public void teleportTo(ServerLevel level, double x, double y, double z) {
        setLevel(level);
        setPos(x, y, z);
    }

    /** Dies: every stack goes to the level's dropped items and the experience is lost. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        Inventory inventory = getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            drop(inventory.getItem(slot), true, Prediction.SERVER_ONLY);
        }
        inventory.clearContent();
        this.totalExperience = 0;
    }

    /** Alive again (used by the player list's respawn). */
    public void respawn(ServerLevel level, double x, double y, double z) {
        revive();
        teleportTo(level, x, y, z);
    }

    /** Takes over {@code old}'s inventory, experience and place (a returning player's saved state). */
    public void restoreFrom(ServerPlayer old) {
        Inventory from = old.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            getInventory().setItem(slot, from.getItem(slot).copy());
        }
        getInventory().setSelectedSlot(from.getSelectedSlot());
        this.totalExperience = old.totalExperience;
        teleportTo(old.level(), old.position().x, old.position().y, old.position().z);
    }
}
