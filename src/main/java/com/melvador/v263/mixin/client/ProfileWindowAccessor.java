/*
 * Exposes the game window's private fullscreen flag so other code can read it.
 */
package com.melvador.v263.mixin.client;

import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Window.class)
public interface ProfileWindowAccessor {
    @Accessor("fullscreen")
    boolean melvador$isFullscreen();
}
