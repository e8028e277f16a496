// Stand-in for the game's ContainerInput: the kind of click made in a menu.
package net.minecraft.world.inventory;

public enum ContainerInput {
    /** Left (button 0) or right (button 1) click: pick up, put down, merge or swap with the cursor. */
    PICKUP,
    /** Shift-click: move the stack to the other part of the menu. */
    QUICK_MOVE,
    /** Number key: swap the slot with hotbar slot {@code button}. */
    SWAP,
    /** Middle click: copy the stack, in creative mode only. */
    CLONE,
    /** Drop key: throw one (button 0) or all (button 1) of the slot's stack. */
    THROW,
    /** Drag across slots: button bits 0-1 are the stage (0 start, 1 add slot, 2 end), bits 2-3 the kind (0 split, 1 one each). */
    QUICK_CRAFT,
    /** Double click: gather matching items onto the cursor. */
    PICKUP_ALL
}
