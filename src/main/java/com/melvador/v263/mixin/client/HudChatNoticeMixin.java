/*
 * Each frame, once the HUD has finished extracting its render state, asks ChatTabs to draw its
 * notice for messages in hidden tabs. It passes the HUD font and the GUI height for placement.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.ChatTabs;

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
    private void melvador$renderHiddenTabNotice(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        Hud hud = (Hud) (Object) this;
        // TAIL puts this call after all other HUD elements in the extraction order.
        ChatTabs.renderHiddenTabNotice(graphics, hud.getFont(), graphics.guiHeight());
    }
}
