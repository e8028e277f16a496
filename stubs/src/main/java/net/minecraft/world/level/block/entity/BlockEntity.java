// Stand-in for the game's BlockEntity: extra state kept for the block at one position.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
