// Stand-in for the game's EnderChestBlock: the ender chest kind of block.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

public class EnderChestBlock extends Block {
    public EnderChestBlock(Identifier id) {
        super(id);
    }
}
