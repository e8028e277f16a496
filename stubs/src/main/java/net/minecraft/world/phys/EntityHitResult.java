// Stand-in for the game's EntityHitResult: the entity a player's use aimed at, and the point on it.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;
    private final Vec3 location;

    public EntityHitResult(Entity entity, Vec3 location) {
        this.entity = entity;
        this.location = location;
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getLocation() {
        return location;
    }
}
