/*
 * Checks slot clicks on the client before they are acted on. A click is dropped only when a local
 * player exists, MelvaDorClient.isProtectedNow holds and ContainerProtection.wouldViolate reports
 * the move.
 */
package com.melvador.mixin.client;

import com.melvador.ContainerProtection;
import com.melvador.MelvaDorClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels slot clicks on the client that the container protection would reject,
 * so the forbidden move is never predicted locally.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ClientContainerScreenProtectionMixin {
    @Shadow protected AbstractContainerMenu menu;

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void melvador$preventPredictedForbiddenTransfer(
            Slot slot, int slotId, int button, ContainerInput action, CallbackInfo ci
    ) {
        Player player = Minecraft.getInstance().player;
        // The player is null when no world is loaded; the checks short-circuit, so wouldViolate
        // only runs for a present player while protection is active.
        if (player != null
                && MelvaDorClient.isProtectedNow()
                && ContainerProtection.wouldViolate(this.menu, slotId, action, player)) {
            // Cancelling at the head of slotClicked skips vanilla's click handling, which both
            // predicts the move locally and sends the click packet.
            ci.cancel();
        }
    }
}
