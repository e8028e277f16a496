// Stand-in for the game's AbstractContainerScreen: the screen of an open menu. A click on a slot is
// applied to the client's copy of the menu at once (predicted) and sent to the server; closing the
// screen closes the menu and tells the server.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    /** A click on the slot, or outside the slots (null, slot id -999). */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null) {
            slotId = slot.index;
        }
        menu.clicked(slotId, button, input, minecraft.player);
        // The game sends the click through its game mode, with the slots it changed.
        minecraft.getConnection().send(new ServerboundContainerClickPacket(menu.containerId, slotId, button, input));
    }

    @Override
    public void onClose() {
        minecraft.getConnection().send(new ServerboundContainerClosePacket(menu.containerId));
        minecraft.player.containerMenu = minecraft.player.inventoryMenu;
        super.onClose();
    }
}
