/*
 * Draws ChatTabs' hidden-tab notice each frame after the rest of the HUD has been extracted. The
 * GUI-scaled height from the graphics object is passed along so the notice can be placed against
 * it.
 */
package com.melvador.mixin.client;

import com.melvador.ChatTabs;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class HudChatNoticeMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void melvador$renderHiddenTabNotice(
            GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci
    ) {
        Hud hud = (Hud) (Object) this;
        ChatTabs.renderHiddenTabNotice(graphics, hud.getFont(), graphics.guiHeight());
    }
}
