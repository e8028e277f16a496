/*
 * Lets ClientProfileManager keep the game window hidden during a profile handoff: the window's
 * first show is intercepted, each finished frame is reported, and pausing on inactivity is held
 * off while the handoff is pending.
 */
package com.melvador.v262.mixin.client;

import com.melvador.v262.profile.ClientProfileManager;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftHandoffWindowMixin {
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwShowWindow(J)V"))
    private void melvaDor$delayReplacementWindow(long handle) {
        // When launching hidden, the handle goes to the manager instead of being shown, so showing
        // the window later is left to that code.
        if (ClientProfileManager.shouldLaunchHidden()) ClientProfileManager.captureHiddenWindow(handle);
        else GLFW.glfwShowWindow(handle);
    }

    @Inject(method = "renderFrame", at = @At("RETURN"))
    private void melvaDor$afterPresentedFrame(boolean advanceTick, CallbackInfo callback) {
        ClientProfileManager.instance().afterRenderedFrame((Minecraft)(Object)this);
    }

    @Inject(method = "pauseIfInactive", at = @At("HEAD"), cancellable = true)
    private void melvaDor$keepHiddenClientLoading(CallbackInfo callback) {
        if (ClientProfileManager.isVisualHandoffPending()) callback.cancel();
    }
}
