// Stand-in for the game's MenuType: the kind of a menu (chest, crafting table, furnace...).
package net.minecraft.world.inventory;

import net.minecraft.resources.Identifier;

public final class MenuType<T extends AbstractContainerMenu> {
    /**
     * The game has more kinds than these fifteen, such as other chest sizes and the hopper, and
     * each can create its menu; these only carry an identifier.
     */
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = register("generic_9x3");
    public static final MenuType<AbstractContainerMenu> CRAFTING = register("crafting");
    public static final MenuType<AbstractContainerMenu> CRAFTER_3x3 = register("crafter_3x3");
    public static final MenuType<AbstractContainerMenu> FURNACE = register("furnace");
    public static final MenuType<AbstractContainerMenu> BLAST_FURNACE = register("blast_furnace");
    public static final MenuType<AbstractContainerMenu> SMOKER = register("smoker");
    public static final MenuType<AbstractContainerMenu> BREWING_STAND = register("brewing_stand");
    public static final MenuType<AbstractContainerMenu> ENCHANTMENT = register("enchantment");
    public static final MenuType<AbstractContainerMenu> ANVIL = register("anvil");
    public static final MenuType<AbstractContainerMenu> SMITHING = register("smithing");
    public static final MenuType<AbstractContainerMenu> GRINDSTONE = register("grindstone");
    public static final MenuType<AbstractContainerMenu> STONECUTTER = register("stonecutter");
    public static final MenuType<AbstractContainerMenu> LOOM = register("loom");
    public static final MenuType<AbstractContainerMenu> CARTOGRAPHY_TABLE = register("cartography_table");
    public static final MenuType<AbstractContainerMenu> MERCHANT = register("merchant");

    private final Identifier id;

    private MenuType(Identifier id) {
        this.id = id;
    }

    private static MenuType<AbstractContainerMenu> register(String name) {
        return new MenuType<>(Identifier.fromNamespaceAndPath("minecraft", name));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
