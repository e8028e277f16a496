package com.melvador.v263;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Restricts container clicks for players in protected worlds so that items cannot be moved
 * out of storage menus.
 *
 * <p>The slot a cursor stack was picked up from is remembered per player UUID, separately for
 * server and client players, and forgotten once the cursor is empty.</p>
 */
public final class ContainerProtection {
	private static final Map<UUID, Integer> SERVER_CURSOR_ORIGINS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> CLIENT_CURSOR_ORIGINS = new ConcurrentHashMap<>();

	private ContainerProtection() {}

	/**
	 * Returns true when a protected server player's click would move items out of storage.
	 * Clicks from non-server players are never cancelled here.
	 */
	public static boolean shouldCancelClick(AbstractContainerMenu menu, int slotId, int button, ContainerInput action, Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			if (!MelvaDor.WORLD_PROTECTION.isProtected(serverPlayer)) return false;
			return wouldViolate(menu, slotId, action, player);
		}
		return false;
	}

	/** Returns true when the click could move items out of a storage menu. */
	public static boolean wouldViolate(AbstractContainerMenu menu, int slotId, ContainerInput action, Player player) {
		// Throwing is refused in every menu for protected players, including the player's own
		// inventory.
		if (action == ContainerInput.THROW) return true;
		if (!isStorageMenu(menu, player)) return false;
		if (action == ContainerInput.QUICK_CRAFT) {
			// A drag is only allowed when the cursor stack was picked up from a storage slot.
			if (!origins(player).containsKey(player.getUUID())) return true;
			// Negative slot ids mark drag start/end steps rather than a target slot.
			if (slotId < 0) return false;
			if (slotId >= menu.slots.size()) return true;
			// A drag is refused on any slot that lies in a player inventory, so a storage stack
			// cannot be spread into it.
			return menu.getSlot(slotId).container instanceof Inventory;
		}
		// A negative slot id with a full cursor means a click outside the menu, which would drop
		// the stack.
		if (slotId < 0 && !menu.getCarried().isEmpty()) return true;
		// Only plain pickup clicks on real slots get through. Shift-click, swap, clone and the
		// other actions are refused.
		if (action != ContainerInput.PICKUP || slotId < 0 || slotId >= menu.slots.size()) return true;

		Slot slot = menu.getSlot(slotId);
		if (slot.container instanceof Inventory) return true;

		ItemStack carried = menu.getCarried();
		ItemStack onSlot = slot.getItem();
		if (carried.isEmpty()) {
			// Records which storage slot the stack was lifted from, so a drag or a close can refer
			// back to it.
			if (!onSlot.isEmpty()) origins(player).put(player.getUUID(), slotId);
			return false;
		}

		// Placing into an empty slot or merging a matching stack is allowed; swapping with a
		// different stack is not.
		return !onSlot.isEmpty() && !ItemStack.isSameItemSameComponents(carried, onSlot);
	}

	/** Clears the remembered origin once the cursor is empty. */
	public static void afterClick(AbstractContainerMenu menu, Player player) {
		if (menu.getCarried().isEmpty()) origins(player).remove(player.getUUID());
	}

	/**
	 * On close, puts a protected cursor stack back into its origin slot or, failing that, any
	 * other storage slot with room for all of it. Otherwise the stack stays carried.
	 */
	public static void restoreCarriedOnClose(AbstractContainerMenu menu, Player player) {
		if (!(player instanceof ServerPlayer serverPlayer) || !isStorageMenu(menu, player)) return;
		// The origin is removed even when it goes unused, so a stale entry never carries over into
		// another menu.
		Integer origin = SERVER_CURSOR_ORIGINS.remove(serverPlayer.getUUID());
		if (origin == null) return;
		ItemStack carried = menu.getCarried();
		if (carried.isEmpty()) return;
		if (origin >= 0 && origin < menu.slots.size()) {
			Slot source = menu.getSlot(origin);
			if (!(source.container instanceof Inventory) && placeAll(source, carried)) {
				menu.setCarried(ItemStack.EMPTY);
				menu.broadcastChanges();
				return;
			}
		}
		for (Slot slot : menu.slots) {
			if (slot.container instanceof Inventory) continue;
			if (placeAll(slot, carried)) {
				menu.setCarried(ItemStack.EMPTY);
				menu.broadcastChanges();
				return;
			}
		}
		// Reached when no storage slot can take the whole stack. Partial placement is never tried,
		// so the stack is never split.
		MelvaDor.LOGGER.error("Could not return protected cursor stack for {}; leaving it carried rather than deleting it", serverPlayer.getGameProfile().name());
	}

	private static boolean placeAll(Slot slot, ItemStack carried) {
		ItemStack onSlot = slot.getItem();
		if (onSlot.isEmpty()) {
			// Placement succeeds only if the whole stack fits, so a caller can clear the cursor
			// without losing the remainder.
			if (!slot.mayPlace(carried) || carried.getCount() > slot.getMaxStackSize(carried)) return false;
			slot.set(carried.copy());
			slot.setChanged();
			return true;
		}
		if (!ItemStack.isSameItemSameComponents(onSlot, carried)) return false;
		int space = slot.getMaxStackSize(carried) - onSlot.getCount();
		if (space < carried.getCount()) return false;
		onSlot.grow(carried.getCount());
		slot.setChanged();
		return true;
	}

	private static boolean isStorageMenu(AbstractContainerMenu menu, Player player) {
		// The player's own inventory menu never counts as storage, even though it has no MenuType
		// in the list below.
		if (menu == player.inventoryMenu) return false;
		MenuType<?> type = menu.getType();
		return type != MenuType.CRAFTING && type != MenuType.CRAFTER_3x3 && type != MenuType.FURNACE
			&& type != MenuType.BLAST_FURNACE && type != MenuType.SMOKER && type != MenuType.BREWING_STAND
			&& type != MenuType.ENCHANTMENT && type != MenuType.ANVIL && type != MenuType.SMITHING
			&& type != MenuType.GRINDSTONE && type != MenuType.STONECUTTER && type != MenuType.LOOM
			&& type != MenuType.CARTOGRAPHY_TABLE && type != MenuType.MERCHANT;
	}
	/**
	 * Client and server menus run the same checks for one UUID, so their origins are kept in
	 * separate maps to stop one side overwriting the other.
	 */
	private static Map<UUID, Integer> origins(Player player) { return player instanceof ServerPlayer ? SERVER_CURSOR_ORIGINS : CLIENT_CURSOR_ORIGINS; }
}
