// Stand-in for the game's LivingEntity: an entity with health; it is dead at zero. Taking damage
// and dying fire the Fabric API's living-entity events, as Fabric's own hooks into these methods do.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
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

    /** Takes the damage off the health and dies at zero; false when already dead. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive()) {
            return false;
        }
        // Full amount taken; the game first applies armour and invulnerability ticks.
        health = Math.max(0.0F, health - amount);
        if (health <= 0.0F) {
            die(source);
        }
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        return true;
    }

    public void die(DamageSource source) {
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }
}
