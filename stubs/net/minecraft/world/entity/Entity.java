// Stand-in for Minecraft's net.minecraft.world.entity.Entity: something in a level with a kind, a UUID and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entity: alive until it is removed. */
public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public Level level() {
        return this.level;
    }

    /** Moves the entity into another level (the position is kept). */
    protected void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return this.position;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    /** The block the entity's position is in. */
    public BlockPos blockPosition() {
        return BlockPos.containing(this.position.x, this.position.y, this.position.z);
    }

    public boolean isAlive() {
        return !this.removed;
    }

    /** Removes the entity from the world. */
    public void discard() {
        this.removed = true;
    }

    /** Kills the entity; a plain entity is simply removed. */
    public void kill(ServerLevel level) {
        discard();
    }
}
