/*
 * Lets ClientProfileManager veto mouse grabbing. grabMouse is cancelled at its start whenever
 * mayCaptureMouse returns false for the running client, so the cursor stays free and no grab
 * happens.
 */
package com.melvador.mixin.client;

import com.melvador.profile.ClientProfileManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips mouse capture whenever the profile manager does not allow it for this client.
 */
@Mixin(MouseHandler.class)
public abstract class ProfileMouseCaptureMixin {
    @Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
    private void melvaDor$onlyCaptureForeground(CallbackInfo ci) {
        if (!ClientProfileManager.mayCaptureMouse(Minecraft.getInstance())) {
            ci.cancel();
        }
    }
}
