/*
 * Routes each container click and menu close through ContainerProtection. A click it rejects is
 * cancelled before the vanilla click code runs. A click that runs to completion is reported
 * afterwards. Closing the menu calls into the protection before the menu's own close handling
 * runs.
 */
package com.melvador.mixin;

import com.melvador.ContainerProtection;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class ContainerMenuProtectionMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void melvador$guardStorageClick(
            int slotId, int button, ContainerInput action, Player player, CallbackInfo ci
    ) {
        if (ContainerProtection.shouldCancelClick((AbstractContainerMenu) (Object) this, slotId, button, action, player)) {
            ((AbstractContainerMenu) (Object) this).broadcastFullState();
            ci.cancel();
        }
    }

    /**
     * TAIL sits before the normal end of clicked, so a click cancelled at HEAD returns early and
     * never reaches afterClick.
     */
    @Inject(method = "clicked", at = @At("TAIL"))
    private void melvador$trackCursorAfterClick(
            int slotId, int button, ContainerInput action, Player player, CallbackInfo ci
    ) {
        ContainerProtection.afterClick((AbstractContainerMenu) (Object) this, player);
    }

    /**
     * HEAD runs restoreCarriedOnClose while the menu still holds its carried stack, before
     * vanilla's removal logic handles it.
     */
    @Inject(method = "removed", at = @At("HEAD"))
    private void melvador$returnProtectedCursor(Player player, CallbackInfo ci) {
        ContainerProtection.restoreCarriedOnClose((AbstractContainerMenu) (Object) this, player);
    }
}
