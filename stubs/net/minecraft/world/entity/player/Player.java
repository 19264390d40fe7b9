// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a living entity with a name and an inventory.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player. */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    /** All experience points gathered since the last death. */
    public int totalExperience;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    /** The player's name as text. */
    public Component getName() {
        return Component.literal(this.name);
    }

    /** The player's name. */
    public String getScoreboardName() {
        return this.name;
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack getMainHandItem() {
        return this.inventory.getSelectedItem();
    }

    /** Adds {@code points} of experience (negative points take some away, down to 0). */
    public void giveExperiencePoints(int points) {
        this.totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) this.totalExperience + points));
    }

    @Override
    public String toString() {
        return "Player['" + this.name + "'/" + getUUID() + "]";
    }
}
