/*
 * Alters Window construction while shouldLaunchHidden holds. Each of the three hooks checks that
 * flag on its own, so clearing it restores vanilla behaviour for later calls. The display settings
 * are rewritten before the constructor body reads them, and the finished window is handed to
 * prepareHiddenWindow afterwards.
 */
package com.melvador.mixin.client;

import com.mojang.blaze3d.platform.DisplayData;
import com.mojang.blaze3d.platform.Window;
import com.melvador.profile.ClientProfileManager;
import com.melvador.profile.ProfileWindowState;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Creates the launch-hidden client's window non-fullscreen, using the inherited window size
 * when one is available, blocks fullscreen toggles while launching hidden, and lets the
 * profile manager prepare the window once it is constructed.
 */
@Mixin(Window.class)
public abstract class ProfileWindowStateMixin {
    /**
     * The handler is static because at the constructor's head the instance is not yet initialized;
     * it replaces the constructor's DisplayData argument.
     */
    @ModifyVariable(
            method = "<init>",
            at = @At("HEAD"),
            argsOnly = true
    )
    private static DisplayData melvaDor$backgroundWindow(DisplayData display) {
        if (!ClientProfileManager.shouldLaunchHidden()) {
            return display;
        }

        Optional<ProfileWindowState> state = ClientProfileManager.inheritedWindowState();
        // With an inherited 1280 by 720 state, the window is built at 1280 by 720 and not
        // fullscreen; with no state, it keeps the original size and only loses fullscreen.
        return state
                .map(value -> display.withSize(value.width(), value.height())
                        .withFullscreen(false))
                .orElseGet(() -> display.withFullscreen(false));
    }

    /**
     * Cancelled at its head, so the fullscreen state set at construction is kept while launching
     * hidden; once the flag clears, toggles reach vanilla again.
     */
    @Inject(method = "toggleFullScreen", at = @At("HEAD"), cancellable = true)
    private void melvaDor$deferFullscreen(CallbackInfo ci) {
        if (ClientProfileManager.shouldLaunchHidden()) {
            ci.cancel();
        }
    }

    /**
     * RETURN runs after the constructor finishes, so prepareHiddenWindow receives a window already
     * built from the adjusted display data.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void melvaDor$placeBackgroundWindow(CallbackInfo ci) {
        if (ClientProfileManager.shouldLaunchHidden()) {
            ClientProfileManager.prepareHiddenWindow((Window) (Object) this);
        }
    }
}
