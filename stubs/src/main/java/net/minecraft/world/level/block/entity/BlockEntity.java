// Stand-in for the game's BlockEntity: extra state kept for the block at one position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public abstract class BlockEntity {
    private final BlockPos worldPosition;

    protected BlockEntity(BlockPos worldPosition) {
        this.worldPosition = worldPosition;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }
}
