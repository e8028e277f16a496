// Stand-in for the game's Inventory: a player's 36 item slots (0-8 are the hotbar).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public final Player player;

    public Inventory(Player player) {
        // Only 36 slots; the game's inventory also counts armour and offhand, 41 in all.
        super(36);
        this.player = player;
    }

    /**
     * Moves as much of the stack as fits onto matching stacks, then into empty slots; the stack
     * keeps what did not fit. True when all of it went in.
     */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < getContainerSize() && !stack.isEmpty(); slot++) {
                ItemStack held = getItem(slot);
                if (pass == 0 && (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack))) {
                    continue;
                }
                if (pass == 1 && !held.isEmpty()) {
                    continue;
                }
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize() - held.getCount());
                if (moved <= 0) {
                    continue;
                }
                if (held.isEmpty()) {
                    setItem(slot, stack.split(moved));
                } else {
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        return stack.isEmpty();
    }
}
