/*
 * Lets a right click that hits nothing select a radius corner instead of going through normal item
 * use.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.MelvaDorClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftRadiusClickMixin {
    @Shadow private int rightClickDelay;

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void melvador$selectAirborneRadiusCorner(CallbackInfo ci) {
        Minecraft minecraft = (Minecraft) (Object) this;
        // Only a MISS hit result is handled here; a null result or a block or entity hit leaves
        // vanilla use untouched.
        if (minecraft.hitResult == null || minecraft.hitResult.getType() != HitResult.Type.MISS) return;
        if (MelvaDorClient.trySelectRadiusCorner()) {
            // The 4-tick delay is set before cancelling, so holding the button does not select
            // again on the very next tick.
            rightClickDelay = 4;
            ci.cancel();
        }
    }
}
