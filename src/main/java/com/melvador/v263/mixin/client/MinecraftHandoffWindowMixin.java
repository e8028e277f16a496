/*
 * Gives the client profile manager a hook after every rendered frame and stops the client from
 * pausing itself while a visual handoff is pending.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.profile.ClientProfileManager;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftHandoffWindowMixin {
    /**
     * RETURN matches every return path of renderFrame, so the manager is called once the frame's
     * work is done.
     */
    @Inject(method = "renderFrame", at = @At("RETURN"))
    private void melvaDor$afterPresentedFrame(boolean tick, CallbackInfo ci) {
        ClientProfileManager.instance().afterRenderedFrame((Minecraft) (Object) this);
    }

    /**
     * Cancelling at HEAD skips the whole inactive-window pause check for as long as the handoff is
     * pending.
     */
    @Inject(method = "pauseIfInactive", at = @At("HEAD"), cancellable = true)
    private void melvaDor$keepHiddenClientLoading(CallbackInfo ci) {
        if (ClientProfileManager.isVisualHandoffPending()) ci.cancel();
    }
}
