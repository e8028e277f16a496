/*
 * Changes how the game window is built when ClientProfileManager reports a hidden launch. The
 * constructor's display settings lose fullscreen and may take an inherited size, and the SDL
 * window is created with the hidden flag. Once construction returns, the native handle goes to the
 * manager before it prepares the window. Fullscreen requests are dropped while the hidden launch
 * holds. Each hook asks shouldLaunchHidden separately, so the window is consistent only if that
 * answer does not change during construction.
 */
package com.melvador.v263.mixin.client;

import com.mojang.blaze3d.platform.DisplayData;
import com.mojang.blaze3d.platform.Window;
import com.melvador.v263.profile.ClientProfileManager;
import com.melvador.v263.profile.ProfileWindowState;

import java.util.Optional;

import org.lwjgl.sdl.SDLVideo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public abstract class ProfileWindowStateMixin {
    @ModifyVariable(method = "<init>", at = @At("HEAD"), argsOnly = true)
    private static DisplayData melvaDor$backgroundWindow(DisplayData display) {
        // This runs before the constructor body reads its display argument, so the value returned
        // here is what the window is built from.
        if (!ClientProfileManager.shouldLaunchHidden()) return display;
        Optional<ProfileWindowState> inherited = ClientProfileManager.inheritedWindowState();
        // With an inherited 1280 by 720 state, the size becomes 1280 by 720 and fullscreen is
        // cleared; with no inherited state, only fullscreen is cleared.
        return inherited
                .map(state -> display.withSize(state.width(), state.height()).withFullscreen(false))
                .orElseGet(() -> display.withFullscreen(false));
    }

    @Inject(method = "setFullscreen", at = @At("HEAD"), cancellable = true)
    private void melvaDor$deferFullscreen(
            boolean fullscreen,
            CallbackInfo callbackInfo
    ) {
        // Cancelling at HEAD skips the whole method, so the requested fullscreen value is neither
        // applied nor stored.
        if (ClientProfileManager.shouldLaunchHidden()) callbackInfo.cancel();
    }

    /**
     * Adds SDL_WINDOW_HIDDEN to the creation flags only when launching hidden; other bits are kept.
     */
    @ModifyArg(method = "<init>", at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/sdl/SDLVideo;SDL_CreateWindow(Ljava/lang/CharSequence;IIJ)J"), index = 3)
    private long melvaDor$hiddenCreationFlags(long flags) {
        return ClientProfileManager.shouldLaunchHidden() ? flags | SDLVideo.SDL_WINDOW_HIDDEN : flags;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void melvaDor$placeBackgroundWindow(CallbackInfo callbackInfo) {
        // The handle is captured before preparation, so the manager already holds it when it
        // prepares the window.
        if (!ClientProfileManager.shouldLaunchHidden()) return;
        Window window = (Window) (Object) this;
        ClientProfileManager.captureHiddenWindow(window.handle());
        ClientProfileManager.prepareHiddenWindow(window);
    }
}
