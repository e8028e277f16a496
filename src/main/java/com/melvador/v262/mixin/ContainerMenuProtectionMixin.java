/*
 * Guards container clicks on the server side of the menu: each click is first offered to
 * ContainerProtection, which can veto it, clicks that go through are reported afterwards, and
 * closing the menu lets ContainerProtection handle the carried stack. All decisions live in
 * ContainerProtection.
 */
package com.melvador.v262.mixin;

import com.melvador.v262.ContainerProtection;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class ContainerMenuProtectionMixin {

    @Inject(
        method = "clicked",
        at = @At("HEAD"),
        cancellable = true)
    private void melvador$guardStorageClick(int slotId, int button, ContainerInput action, Player player,
            CallbackInfo ci) {
        if (ContainerProtection.shouldCancelClick((AbstractContainerMenu)(Object)this, slotId, button, action, player)) {
            ((AbstractContainerMenu)(Object)this).broadcastFullState();
            ci.cancel();
        }
    }

    @Inject(
        method = "clicked",
        at = @At("TAIL"))
    private void melvador$trackCursorAfterClick(int slotId, int button, ContainerInput action, Player player,
            CallbackInfo ci) {
        // Runs only for clicks that were not cancelled, because cancelling at the head returns
        // before this point.
        ContainerProtection.afterClick((AbstractContainerMenu)(Object)this, player);
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void melvador$returnProtectedCursor(Player player, CallbackInfo ci) {
        ContainerProtection.restoreCarriedOnClose((AbstractContainerMenu)(Object)this, player);
    }
}
