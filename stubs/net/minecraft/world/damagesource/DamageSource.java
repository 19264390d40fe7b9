// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: what caused damage, and who.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** A cause of damage: a message id (such as {@code player} or {@code generic}) and the entity responsible. */
public final class DamageSource {
    private final String msgId;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity causingEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }

    /** A player's melee attack. */
    public static DamageSource playerAttack(Player player) {
        // In the game these come from the level's damage sources.
        return new DamageSource("player", player);
    }

    /** Damage without an entity behind it. */
    public static DamageSource generic() {
        return new DamageSource("generic", null);
    }

    /** The responsible entity (the killer), or null. */
    public Entity getEntity() {
        return this.causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + this.msgId + ")";
    }
}
