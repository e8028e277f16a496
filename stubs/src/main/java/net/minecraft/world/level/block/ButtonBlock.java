// Stand-in for the game's ButtonBlock: the button kind of block; using it presses it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ButtonBlock extends Block {
    public ButtonBlock(Identifier id) {
        super(id);
    }

    /** Pressing a button has no effect in the stand-in world beyond succeeding. */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        return InteractionResult.SUCCESS;
    }
}
