// Stand-in for the game's InventoryMenu: the menu of a player's own inventory (it has no MenuType).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        // Here menu index equals inventory slot; the game puts crafting and armour first.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            addSlot(new Slot(inventory, slot));
        }
    }
}
