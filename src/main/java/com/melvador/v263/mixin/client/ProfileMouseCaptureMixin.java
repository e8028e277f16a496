/*
 * Cancels grabMouse at HEAD whenever ClientProfileManager says this client may not capture the
 * mouse, so the cursor stays free. When capture is allowed, grabbing works as in vanilla.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.profile.ClientProfileManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class ProfileMouseCaptureMixin {
    @Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
    private void melvaDor$onlyCaptureForeground(CallbackInfo ci) {
        if (!ClientProfileManager.mayCaptureMouse(Minecraft.getInstance())) ci.cancel();
    }
}
