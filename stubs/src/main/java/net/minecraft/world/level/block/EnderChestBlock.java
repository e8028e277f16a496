// Stand-in for the game's EnderChestBlock: the ender chest kind of block; using it opens the
// player's own ender chest slots in a storage menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class EnderChestBlock extends Block {
    public EnderChestBlock(Identifier id) {
        super(id);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Opens even with a block above it, unlike the game's ender chest.
        player.openMenu((containerId, inventory, opener) ->
                new ChestMenu(containerId, inventory, opener.getEnderChestInventory()));
        return InteractionResult.SUCCESS;
    }
}
