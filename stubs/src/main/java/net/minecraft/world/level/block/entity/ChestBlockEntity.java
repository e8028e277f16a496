// Stand-in for the game's ChestBlockEntity: a chest's 27 slots; using the chest opens them in a
// storage menu.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;

public class ChestBlockEntity extends BlockEntity implements MenuProvider {
    public final SimpleContainer items = new SimpleContainer(27);

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ChestMenu(containerId, inventory, items);
    }
}
