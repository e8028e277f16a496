// Stand-in for the game's CommandBlockEntity: the block entity of a command block, which keeps the
// block's command.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.BaseCommandBlock;

public class CommandBlockEntity extends BlockEntity {
    private final BaseCommandBlock commandBlock = new BaseCommandBlock();

    public BaseCommandBlock getCommandBlock() {
        return commandBlock;
    }
}
