/*
 * Draws each command suggestion list entry in the readable font when the owning helper's input
 * uses it. The list reaches that input through its outer instance and the CommandSuggestionsAccess
 * accessor.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.ChatTabs;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(CommandSuggestions.SuggestionsList.class)
public abstract class CommandSuggestionsListFontMixin {
    /**
     * Shadow of the inner class's synthetic reference to its enclosing CommandSuggestions.
     */
    @Shadow @Final private CommandSuggestions this$0;

    @Redirect(method = "extractRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V"))
    private void melvador$renderSuggestionWithReadableFont(GuiGraphicsExtractor graphics, Font font,
            String suggestion, int x, int y, int color) {
        // The input is read and checked on every draw call, so the list follows the box's current
        // font mode without caching it.
        EditBox input = ((CommandSuggestionsAccess) this$0).melvador$getInput();
        if (ChatTabs.usesReadableInputFont(input)) {
            graphics.text(font, ChatTabs.useReadableFont(suggestion), x, y, color);
        } else {
            graphics.text(font, suggestion, x, y, color);
        }
    }
}
