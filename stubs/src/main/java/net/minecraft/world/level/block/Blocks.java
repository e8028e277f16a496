// Stand-in for the game's Blocks: the blocks the stand-in world knows.
package net.minecraft.world.level.block;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class Blocks {
    public static final Block AIR = new Block(id("air"));
    public static final Block STONE = new Block(id("stone"));
    public static final Block STONE_BUTTON = new ButtonBlock(id("stone_button"));
    public static final Block ENDER_CHEST = new EnderChestBlock(id("ender_chest"));
    /** Its contents and menu are those of the ChestBlockEntity placed with it. */
    public static final Block CHEST = new Block(id("chest"));
    /** An operator's use opens its command for editing on the client (SUCCESS); anyone else's does nothing. */
    public static final Block COMMAND_BLOCK = new Block(id("command_block")) {
        @Override
        public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hitResult) {
            // Checks only the permission level; the game also requires creative mode.
            return player instanceof ServerPlayer operator && operator.permissionLevel >= Commands.LEVEL_GAMEMASTERS
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
    };

    private Blocks() {
    }

    /** The block with this identifier; air for one the stand-in does not know. */
    public static Block byId(Identifier id) {
        for (Block block : new Block[] {STONE, STONE_BUTTON, ENDER_CHEST, CHEST, COMMAND_BLOCK}) {
            if (block.toString().equals(id.toString())) {
                return block;
            }
        }
        return AIR;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
