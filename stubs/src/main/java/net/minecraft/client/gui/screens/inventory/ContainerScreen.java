// Stand-in for the game's ContainerScreen: the screen of a generic storage menu (a chest's 9x3). Its
// panel, 176 wide, is centred; slots are 16x16 squares 18 apart from (8, 18) in the panel: the
// container's rows, then 13 lower the player's inventory rows, then 4 lower the hotbar. A click on a
// slot, or outside the panel (-999), is a PICKUP click (the left button takes or places the whole
// stack, the right one half or one). Nothing is drawn but the recorded title, slot outlines and stacks.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    private static final int PANEL_WIDTH = 176;
    private final int rows;
    private int left;
    private int top;

    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, title);
        this.rows = (menu.slots.size() - inventory.getContainerSize()) / 9;
    }

    @Override
    protected void init() {
        left = (width - PANEL_WIDTH) / 2;
        top = (height - panelHeight()) / 2;
    }

    private int panelHeight() {
        return 114 + rows * 18;
    }

    private int slotX(Slot slot) {
        return left + 8 + slot.index % 9 * 18;
    }

    private int slotY(Slot slot) {
        int row = slot.index / 9;
        return top + 18 + row * 18 + (row >= rows ? 13 : 0) + (row >= rows + 3 ? 4 : 0);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Every click is PICKUP here. Shift-clicks, double-clicks, drags, the middle button and
        // number keys are not told apart, though the game makes other click types of them.
        int button = event.button() == 3 ? 1 : 0;
        for (Slot slot : menu.slots) {
            if (event.x() >= slotX(slot) && event.x() < slotX(slot) + 16 && event.y() >= slotY(slot)
                    && event.y() < slotY(slot) + 16) {
                slotClicked(slot, slot.index, button, ContainerInput.PICKUP);
                return true;
            }
        }
        if (event.x() < left || event.y() < top || event.x() >= left + PANEL_WIDTH || event.y() >= top + panelHeight()) {
            slotClicked(null, -999, button, ContainerInput.PICKUP);
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, title.getString(), left + 8, top + 6, 0xFF404040);
        for (Slot slot : menu.slots) {
            graphics.outline(slotX(slot), slotY(slot), 16, 16, 0xFF8B8B8B);
            if (slot.hasItem()) {
                graphics.text(font, slot.getItem().toString(), slotX(slot), slotY(slot) + 4, 0xFFFFFFFF);
            }
        }
        if (!menu.getCarried().isEmpty()) {
            graphics.text(font, menu.getCarried().toString(), mouseX, mouseY, 0xFFFFFFFF);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
