/*
 * Draws ChatTabs' notice about hidden-tab messages on the HUD every frame, at the tail so it lands
 * after the HUD's other elements, using the HUD font and the current frame's GUI height.
 */
package com.melvador.v262.mixin.client;

import com.melvador.v262.ChatTabs;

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
    private void melvador$renderHiddenTabNotice(GuiGraphicsExtractor graphics,
            DeltaTracker deltaTracker, CallbackInfo ci) {
        Hud hud = (Hud)(Object)this;
        ChatTabs.renderHiddenTabNotice(graphics, hud.getFont(), graphics.guiHeight());
    }
}
