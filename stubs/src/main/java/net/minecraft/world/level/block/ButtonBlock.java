// Stand-in for the game's ButtonBlock: the button kind of block.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

public class ButtonBlock extends Block {
    public ButtonBlock(Identifier id) {
        super(id);
    }
}
