// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity that can die.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

/** A living entity (mobs and players). Not abstract here, so a host can make a mob of any kind. */
public class LivingEntity extends Entity {
    private boolean dead;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !this.dead;
    }

    /** Makes the entity dead; {@code source} tells what killed it. */
    public void die(DamageSource source) {
        this.dead = true;
    }

    /** Dies from a generic cause. */
    @Override
    public void kill(ServerLevel level) {
        die(DamageSource.generic());
    }

    /** Brings the entity back to life (a respawn). */
    protected void revive() {
        this.dead = false;
    }
}
