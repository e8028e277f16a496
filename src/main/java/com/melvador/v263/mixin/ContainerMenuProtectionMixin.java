/*
 * Hooks container clicks and menu closing so ContainerProtection can veto a click before the
 * vanilla handler runs, look at the menu after a click completes, and handle the carried stack
 * when the menu is removed. A vetoed click returns at HEAD, so the TAIL hook never runs for it and
 * afterClick only sees clicks that vanilla actually processed.
 */
package com.melvador.v263.mixin;

import com.melvador.v263.ContainerProtection;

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
    private void melvador$guardStorageClick(int slotId, int button, ContainerInput action, Player player, CallbackInfo ci) {
        // The menu is passed as itself, along with the raw click arguments, so ContainerProtection
        // can judge the slot, button and action before any item moves.
        if (ContainerProtection.shouldCancelClick((AbstractContainerMenu) (Object) this, slotId, button, action, player)) {
            ((AbstractContainerMenu) (Object) this).broadcastFullState();
            ci.cancel();
        }
    }

    /**
     * TAIL sits before the last return of clicked, so this runs only when the vanilla body
     * finished without an early return or cancellation.
     */
    @Inject(method = "clicked", at = @At("TAIL"))
    private void melvador$trackCursorAfterClick(int slotId, int button, ContainerInput action, Player player, CallbackInfo ci) {
        ContainerProtection.afterClick((AbstractContainerMenu) (Object) this, player);
    }

    /**
     * Runs at HEAD, so ContainerProtection sees the carried stack before any vanilla removal code
     * acts on the menu.
     */
    @Inject(method = "removed", at = @At("HEAD"))
    private void melvador$returnProtectedCursor(Player player, CallbackInfo ci) {
        ContainerProtection.restoreCarriedOnClose((AbstractContainerMenu) (Object) this, player);
    }
}
