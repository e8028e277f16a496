/*
 * Stops the client screen from acting on a container click that ContainerProtection says would
 * break protection. Checks run only while a local player exists and MelvaDorClient reports
 * protection as active at that moment; otherwise the click proceeds untouched.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.ContainerProtection;
import com.melvador.v263.MelvaDorClient;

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

@Mixin(AbstractContainerScreen.class)
public abstract class ClientContainerScreenProtectionMixin {
    @Shadow protected AbstractContainerMenu menu;

    @Inject(
        method = "slotClicked(Lnet/minecraft/world/inventory/Slot;IILnet/minecraft/world/inventory/ContainerInput;)V",
        at = @At("HEAD"),
        cancellable = true)
    private void melvador$preventPredictedForbiddenTransfer(Slot slot, int slotId, int button,
            ContainerInput action, CallbackInfo ci) {
        Player player = Minecraft.getInstance().player;
        if (player == null || !MelvaDorClient.isProtectedNow()) return;
        // The screen's menu, raw slot id and action are checked rather than the Slot object;
        // cancelling at the head skips the whole click on this side.
        if (ContainerProtection.wouldViolate(menu, slotId, action, player)) ci.cancel();
    }
}
