/*
 * Decides whether a block opens a menu: ender chests count directly, then any menu provider from
 * the block state, then a block entity that is itself a MenuProvider.
 */
package com.melvador.v263;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldInteractionPolicy {
    private WorldInteractionPolicy() {
    }

    public static boolean opensMenu(Level level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof EnderChestBlock) {
            return true;
        }
        if (state.getMenuProvider(level, pos) != null) {
            return true;
        }
        return level.getBlockEntity(pos) instanceof MenuProvider;
    }
}
