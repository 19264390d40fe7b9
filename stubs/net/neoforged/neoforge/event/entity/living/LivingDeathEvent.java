// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDeathEvent: posted when a living entity dies.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** A living entity died from {@link #getSource()}. */
public class LivingDeathEvent extends Event {
    /**
     * Unlike NeoForge's, this event cannot be cancelled.
     */
    private final LivingEntity entity;
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() {
        return this.entity;
    }

    public DamageSource getSource() {
        return this.source;
    }
}
