// Stand-in for the game's CommandBlockEntity: the block entity of a command block, holding its command.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseCommandBlock;

public class CommandBlockEntity extends BlockEntity {
    private final BaseCommandBlock commandBlock = new BaseCommandBlock();

    public CommandBlockEntity(BlockPos pos) {
        super(pos);
    }

    public BaseCommandBlock getCommandBlock() {
        return commandBlock;
    }
}
