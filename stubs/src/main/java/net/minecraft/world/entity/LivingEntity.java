// Stand-in for the game's LivingEntity: an entity with health; it is dead at zero.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float health = 20.0F;

    protected LivingEntity(Level level) {
        super(level);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }
}
