// Stand-in for the game's Blocks: the blocks the stand-in world knows.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = new Block(id("air"));
    public static final Block STONE = new Block(id("stone"));
    public static final Block STONE_BUTTON = new ButtonBlock(id("stone_button"));
    public static final Block ENDER_CHEST = new EnderChestBlock(id("ender_chest"));
    /** Its contents and menu are those of the ChestBlockEntity placed with it. */
    public static final Block CHEST = new Block(id("chest"));
    public static final Block COMMAND_BLOCK = new Block(id("command_block"));

    private Blocks() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
