// Stand-in for the game's Player: a living entity with a game profile, an inventory, its own
// inventory menu and the menu it has open.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public final InventoryMenu inventoryMenu;
    /** The open menu: the inventory menu when nothing else is open. */
    public AbstractContainerMenu containerMenu;
    /** How far the player reaches to use a block; the game's default is 4.5 blocks. */
    public double blockReach = 4.5D;
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public double blockInteractionRange() {
        return blockReach;
    }

    public SimpleContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    /** Opens the provider's menu for the player; only a server player really opens one. */
    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    /** Eye height above the feet: lower while sneaking. */
    @Override
    public float getEyeHeight() {
        return isShiftKeyDown() ? 1.27F : 1.62F;
    }

    /** Puts the stack into the world as a dropped item where the player stands. */
    public ItemEntity drop(ItemStack stack) {
        // Spawns at the feet with no throw motion or pickup delay; the game drops from just below
        // the eyes and sets a pickup delay.
        ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }
}
