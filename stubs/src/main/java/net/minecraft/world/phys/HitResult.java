// Stand-in for the game's HitResult: what the player's crosshair points at (a block, an entity, or
// nothing within reach).
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }

    public abstract Type getType();
}
