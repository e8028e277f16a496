package com.melvador.mixin.client;

import com.melvador.profile.ClientProfileManager;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the new window to the profile manager instead of showing it when the client
 * launches hidden, reports each rendered frame to the profile manager, and skips
 * inactivity pausing while a visual handoff is pending.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftHandoffWindowMixin {
    /**
     * Replaces only the show call in the constructor. When launching hidden, the window is handed
     * to the profile manager and never shown here.
     */
    @Redirect(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwShowWindow(J)V"
            )
    )
    private void melvaDor$delayReplacementWindow(long handle) {
        if (ClientProfileManager.shouldLaunchHidden()) {
            ClientProfileManager.captureHiddenWindow(handle);
        } else {
            GLFW.glfwShowWindow(handle);
        }
    }

    /**
     * Called at return, after the frame has been rendered and presented.
     */
    @Inject(method = "renderFrame", at = @At("RETURN"))
    private void melvaDor$afterPresentedFrame(boolean tick, CallbackInfo ci) {
        ClientProfileManager.instance().afterRenderedFrame((Minecraft) (Object) this);
    }

    /**
     * Cancelling skips vanilla's pause on lost focus, so a hidden client keeps running while the
     * handoff is pending.
     */
    @Inject(method = "pauseIfInactive", at = @At("HEAD"), cancellable = true)
    private void melvaDor$keepHiddenClientLoading(CallbackInfo ci) {
        if (ClientProfileManager.isVisualHandoffPending()) {
            ci.cancel();
        }
    }
}
