// Stand-in for the game's ChestMenu: a 9x3 storage menu, numbered as the game does: the container's
// 27 slots (0-26), then the player's main inventory (27-53) and hotbar (54-62).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.GENERIC_9x3, containerId);
        for (int slot = 0; slot < 27; slot++) {
            addSlot(new Slot(container, slot));
        }
        for (int slot = 9; slot < 36; slot++) {
            addSlot(new Slot(inventory, slot));
        }
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(inventory, slot));
        }
    }
}
