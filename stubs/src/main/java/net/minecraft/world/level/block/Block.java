// Stand-in for the game's Block: a kind of block, named by its identifier, with one state.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class Block {
    private final Identifier id;
    private final BlockState defaultState = new BlockState(this);

    public Block(Identifier id) {
        this.id = id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The menu this block opens when used; a plain block opens none. */
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    /** Using the block with an empty hand: opens its menu, or its block entity's, when it has one. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        MenuProvider provider = state.getMenuProvider(level, pos);
        // Opens a block entity's menu for any block, unlike the game's base block, which returns
        // PASS and leaves menus to blocks such as the chest.
        if (provider == null && level.getBlockEntity(pos) instanceof MenuProvider entity) {
            provider = entity;
        }
        return provider != null && player.openMenu(provider).isPresent()
                ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
