// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDeathEvent: posted when a living entity dies.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** A living entity died from {@link #getSource()}. */
public class LivingDeathEvent {
    public static final EventBus<LivingDeathEvent> BUS = EventBus.create(LivingDeathEvent.class);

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
