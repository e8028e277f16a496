/*
 * Restricts how a protected player moves items in storage menus and returns a cursor stack to
 * storage when such a menu closes. shouldCancelClick applies only to server players that
 * MelvaDor.WORLD_PROTECTION reports as protected, then defers to wouldViolate. A pickup from a
 * storage slot records that slot under the player's UUID; drags are allowed only while such a
 * record exists, afterClick drops it once the cursor is empty, and restoreCarriedOnClose consumes
 * the server record to put the stack back.
 */
package com.melvador.v262;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps items in normal storage: a stack picked from a storage slot may be placed or dragged onto
 * storage slots only, and goes back into storage when the menu closes.
 */
public final class ContainerProtection {
	/**
	 * Slot id the player's current cursor stack was picked from, written on a storage pickup and
	 * removed by afterClick or restoreCarriedOnClose.
	 */
	private static final Map<UUID, Integer> SERVER_CURSOR_ORIGINS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> CLIENT_CURSOR_ORIGINS = new ConcurrentHashMap<>();
	private ContainerProtection() { }

	public static boolean shouldCancelClick(AbstractContainerMenu menu, int slotId, int button, ContainerInput action, Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) { return false; }
		if (!MelvaDor.WORLD_PROTECTION.isProtected(serverPlayer)) { return false; }
		return wouldViolate(menu, slotId, action, player);
	}

	public static boolean wouldViolate(AbstractContainerMenu menu, int slotId, ContainerInput action, Player player) {
		// Dropping is refused before the storage check, so it is refused in every menu, the
		// player's own inventory included.
		if (action == ContainerInput.THROW) return true;
		if (!isStorageMenu(menu, player)) return false;
		if (action == ContainerInput.QUICK_CRAFT) {
			// Without a recorded storage pickup there is nothing legitimate to spread, so every
			// drag step is refused.
			if (!origins(player).containsKey(player.getUUID())) return true;
			if (slotId < 0) return false;
			if (slotId >= menu.slots.size()) return true;
			Container container = menu.getSlot(slotId).container;
			// A drag may spread a stack over storage slots but never into the player's inventory
			// slots.
			return container instanceof Inventory;
		}
		if (slotId < 0 && !menu.getCarried().isEmpty()) return true; // a carried stack clicked outside any slot
		// Only a PICKUP on an existing slot can pass; any other action, or a slot id out of range,
		// falls through to the refusal at the end.
		if (action == ContainerInput.PICKUP && slotId >= 0 && slotId < menu.slots.size()) {
			Slot slot = menu.getSlot(slotId);
			if (slot.container instanceof Inventory) return true;
			ItemStack carried = menu.getCarried();
			ItemStack target = slot.getItem();
			// Emptying a storage slot is allowed; swapping different items is denied.
			if (carried.isEmpty()) {
				// This record is what later permits drags and tells the close handler where the
				// stack came from.
				if (!target.isEmpty()) { origins(player).put(player.getUUID(), slotId); }
				return false;
			}
			// Placing onto an empty slot or onto the same item is allowed; swapping different items
			// is refused.
			return !target.isEmpty() && !ItemStack.isSameItemSameComponents(carried, target);
		}
		return true;
	}

	public static void afterClick(AbstractContainerMenu menu, Player player) {
		// Clearing only on an empty cursor keeps the origin while part of a stack is still
		// carried.
		if (menu.getCarried().isEmpty()) origins(player).remove(player.getUUID());
	}

	public static void restoreCarriedOnClose(AbstractContainerMenu menu, Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		if (!isStorageMenu(menu, serverPlayer)) {
			return;
		}
		Integer origin = SERVER_CURSOR_ORIGINS.remove(serverPlayer.getUUID());
		if (origin == null) {
			return;
		}
		ItemStack carried = menu.getCarried();
		if (carried.isEmpty()) {
			return;
		}
		// The original slot is tried first; if it is out of range, belongs to the player's
		// inventory or cannot take the whole stack, every other non-inventory slot is tried in
		// menu order.
		if (origin >= 0 && origin < menu.slots.size()) {
			Slot slot = menu.getSlot(origin);
			if (!(slot.container instanceof Inventory) && placeAll(slot, carried)) {
				menu.setCarried(ItemStack.EMPTY);
				menu.broadcastChanges();
				return;
			}
		}
		for (Slot slot : menu.slots) {
			if (slot.container instanceof Inventory) {
				continue;
			}
			if (placeAll(slot, carried)) {
				menu.setCarried(ItemStack.EMPTY);
				menu.broadcastChanges();
				return;
			}
		}
		MelvaDor.LOGGER.error(
				"Could not return protected cursor stack for {}; leaving it carried rather than deleting it",
				serverPlayer.getGameProfile().name());
	}

	/**
	 * Succeeds only when the whole carried stack fits, so the caller either clears the cursor or
	 * leaves it untouched. Example: a slot holding 60 with a limit of 64 refuses a carried 5 but
	 * accepts 4.
	 */
	private static boolean placeAll(Slot slot, ItemStack carried) {
		ItemStack target = slot.getItem();
		if (target.isEmpty()) {
			if (!slot.mayPlace(carried) || carried.getCount() > slot.getMaxStackSize(carried)) {
				return false;
			}
			slot.set(carried.copy());
			slot.setChanged();
			return true;
		}
		if (!ItemStack.isSameItemSameComponents(target, carried)) {
			return false;
		}
		int available = slot.getMaxStackSize(carried) - target.getCount();
		if (available < carried.getCount()) {
			return false;
		}
		target.grow(carried.getCount());
		slot.setChanged();
		return true;
	}

	private static boolean isStorageMenu(AbstractContainerMenu menu, Player player) {
		if (menu == player.inventoryMenu) return false; // personal inventory/crafting must remain fully usable
		// Any menu type not in this list counts as storage.
		MenuType<?> type = menu.getType();
		return type != MenuType.CRAFTING
				&& type != MenuType.CRAFTER_3x3
				&& type != MenuType.FURNACE
				&& type != MenuType.BLAST_FURNACE
				&& type != MenuType.SMOKER
				&& type != MenuType.BREWING_STAND
				&& type != MenuType.ENCHANTMENT
				&& type != MenuType.ANVIL
				&& type != MenuType.SMITHING
				&& type != MenuType.GRINDSTONE
				&& type != MenuType.STONECUTTER
				&& type != MenuType.LOOM
				&& type != MenuType.CARTOGRAPHY_TABLE
				&& type != MenuType.MERCHANT;
	}

	private static Map<UUID, Integer> origins(Player player) {
		// Client-side player objects get their own map, so their records never mix with the
		// server's.
		return player instanceof ServerPlayer ? SERVER_CURSOR_ORIGINS : CLIENT_CURSOR_ORIGINS;
	}
}
