/*
 * When a right-click use targets nothing, the click is first offered to
 * MelvaDorClient.trySelectRadiusCorner. If that call takes it, vanilla item use is skipped and the
 * repeat delay is set, as vanilla does after a use.
 */
package com.melvador.mixin.client;

import com.melvador.MelvaDorClient;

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
        // A null hit result, or any block or entity hit, goes to vanilla untouched.
        if (minecraft.hitResult != null && minecraft.hitResult.getType() == HitResult.Type.MISS) {
            if (MelvaDorClient.trySelectRadiusCorner()) {
                // Four ticks matches vanilla's own use cooldown, so holding the button does not
                // select a corner every tick.
                rightClickDelay = 4;
                ci.cancel();
            }
        }
    }
}
