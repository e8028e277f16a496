// Stand-in for the game's AbstractVillager: a villager or wandering trader (an entity players trade with).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class AbstractVillager extends LivingEntity {
    public AbstractVillager(Level level) {
        super(level);
    }
}
