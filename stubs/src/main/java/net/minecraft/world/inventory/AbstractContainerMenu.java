// Stand-in for the game's AbstractContainerMenu: an open menu's slots, the stack carried on the
// cursor, and the clicks that move items between them.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    /** What the other side was last sent: each slot's stack and the carried stack. */
    public final List<ItemStack> remoteSlots = new ArrayList<>();
    public ItemStack remoteCarried = ItemStack.EMPTY;
    /** Counts full-state sends, so a click made against an older state can be told apart. */
    public int stateId;
    private final MenuType<?> menuType;
    private final Set<Slot> quickCraftSlots = new LinkedHashSet<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int quickCraftType = -1;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /** The menu's kind; the player's inventory menu has none and throws. */
    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** Sends the slots and carried stack that changed since the last send. */
    public void broadcastChanges() {
        // Only remoteSlots and remoteCarried are updated here; unlike the game, which sends each
        // changed slot to the player's client, nothing is sent.
        for (int i = 0; i < slots.size(); i++) {
            if (!sameStack(remoteSlots.get(i), slots.get(i).getItem())) {
                remoteSlots.set(i, slots.get(i).getItem().copy());
            }
        }
        if (!sameStack(remoteCarried, carried)) {
            remoteCarried = carried.copy();
        }
    }

    /** Sends every slot and the carried stack again, under a new state id. */
    public void broadcastFullState() {
        // The game wraps this id at 15 bits and sends the whole contents to the client; here it
        // counts up without wrapping and nothing is sent.
        stateId++;
        for (int i = 0; i < slots.size(); i++) {
            remoteSlots.set(i, slots.get(i).getItem().copy());
        }
        remoteCarried = carried.copy();
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // The game wraps this call to turn any exception into a crash report; here exceptions pass
        // straight out.
        doClick(slotId, button, input, player);
    }

    /** On close, the carried stack goes back into the player's inventory, or is dropped if it does not fit. */
    public void removed(Player player) {
        // The game gives back the carried stack only for a server player; this stub does it for
        // any player.
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            if (!carried.isEmpty()) {
                player.drop(carried);
            }
            carried = ItemStack.EMPTY;
        }
    }

    private void doClick(int slotId, int button, ContainerInput input, Player player) {
        Slot slot = slotId >= 0 && slotId < slots.size() ? slots.get(slotId) : null;
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slot, button);
        } else {
            quickCraftType = -1;
            quickCraftSlots.clear();
            switch (input) {
                case PICKUP -> {
                    if (slot != null) {
                        pickup(slot, button, player);
                    } else if (slotId == -999 && !carried.isEmpty()) {
                        player.drop(carried.split(button == 0 ? carried.getCount() : 1));
                    }
                }
                case QUICK_MOVE -> {
                    if (slot != null && slot.hasItem() && slot.mayPickup(player)) {
                        quickMove(slot);
                    }
                }
                case SWAP -> {
                    if (slot != null && button >= 0 && button < 9) {
                        swap(slot, player, button);
                    }
                }
                case THROW -> {
                    if (slot != null && carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
                        player.drop(slot.remove(button == 0 ? 1 : slot.getItem().getCount()));
                    }
                }
                case PICKUP_ALL -> {
                    if (slot != null && !carried.isEmpty()) {
                        gather(player);
                    }
                }
                default -> {
                    // CLONE copies only in creative mode, which the stand-in does not have.
                }
            }
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack onSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!onSlot.isEmpty() && slot.mayPickup(player)) {
                carried = slot.remove(button == 0 ? onSlot.getCount() : (onSlot.getCount() + 1) / 2);
            }
        } else if (slot.mayPlace(carried)) {
            if (onSlot.isEmpty() || ItemStack.isSameItemSameComponents(onSlot, carried)) {
                place(slot, carried, button == 0 ? carried.getCount() : 1);
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = onSlot;
            }
        }
    }

    /** Shift-click: into the slots of the other container, or between hotbar and main inventory when there is none. */
    private void quickMove(Slot from) {
        // The game leaves shift-click to each menu's own quickMoveStack; this stub applies one
        // generic rule to every menu.
        List<Slot> targets = slots.stream().filter(slot -> slot.container != from.container).toList();
        if (targets.isEmpty()) {
            targets = slots.stream()
                    .filter(slot -> (slot.getContainerSlot() < 9) != (from.getContainerSlot() < 9)).toList();
        }
        ItemStack stack = from.getItem();
        for (int pass = 0; pass < 2; pass++) {
            for (Slot target : targets) {
                ItemStack there = target.getItem();
                boolean fits = pass == 0 ? !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)
                        : there.isEmpty() && target.mayPlace(stack);
                if (fits && !stack.isEmpty()) {
                    place(target, stack, stack.getCount());
                }
            }
        }
        from.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
    }

    private void swap(Slot slot, Player player, int hotbar) {
        ItemStack fromHotbar = player.getInventory().getItem(hotbar);
        if (slot.container == player.getInventory() && slot.getContainerSlot() == hotbar
                || !fromHotbar.isEmpty() && !slot.mayPlace(fromHotbar)) {
            return;
        }
        player.getInventory().setItem(hotbar, slot.getItem());
        slot.set(fromHotbar);
    }

    private void gather(Player player) {
        for (Slot slot : slots) {
            int room = carried.getMaxStackSize() - carried.getCount();
            if (room > 0 && slot.mayPickup(player) && ItemStack.isSameItemSameComponents(slot.getItem(), carried)) {
                carried.grow(slot.remove(room).getCount());
            }
        }
    }

    private void quickCraft(Slot slot, int button) {
        int stage = button & 3;
        if (stage == 0) {
            int type = (button >> 2) & 3;
            // Kind 2, the creative-mode copy drag in the game, is turned away here like any
            // unknown kind.
            quickCraftType = type <= 1 ? type : -1;
            quickCraftSlots.clear();
        } else if (stage == 1) {
            if (quickCraftType >= 0 && slot != null && !carried.isEmpty() && slot.mayPlace(carried)
                    && (!slot.hasItem() || ItemStack.isSameItemSameComponents(slot.getItem(), carried))
                    && carried.getCount() > quickCraftSlots.size()) {
                quickCraftSlots.add(slot);
            }
        } else {
            if (quickCraftType >= 0 && !quickCraftSlots.isEmpty()) {
                int each = quickCraftType == 0 ? carried.getCount() / quickCraftSlots.size() : 1;
                for (Slot target : quickCraftSlots) {
                    place(target, carried, each);
                }
            }
            quickCraftType = -1;
            quickCraftSlots.clear();
        }
    }

    /** Moves up to the amount from the stack into the slot, as far as the slot has room. */
    private static void place(Slot slot, ItemStack from, int amount) {
        ItemStack there = slot.getItem();
        int moved = Math.min(Math.min(amount, from.getCount()), slot.getMaxStackSize(from) - there.getCount());
        if (moved <= 0) {
            return;
        }
        if (there.isEmpty()) {
            slot.set(from.split(moved));
        } else {
            there.grow(moved);
            from.shrink(moved);
            slot.setChanged();
        }
    }

    private static boolean sameStack(ItemStack first, ItemStack second) {
        return ItemStack.isSameItemSameComponents(first, second) && first.getCount() == second.getCount();
    }
}
