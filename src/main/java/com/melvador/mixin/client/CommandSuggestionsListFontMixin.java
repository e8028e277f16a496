/*
 * Replaces the suggestion popup's text draw calls. When the owning command box uses the readable
 * input font, each suggestion string passes through the same useReadableFont conversion before
 * drawing. Otherwise the original string is drawn with unchanged arguments.
 */
package com.melvador.mixin.client;

import com.melvador.ChatTabs;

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
    // Synthetic reference to the enclosing CommandSuggestions instance.
    @Shadow @Final private CommandSuggestions this$0;

    /**
     * With no ordinal, the redirect catches every matching text call in extractRenderState, not
     * just the first.
     */
    @Redirect(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V"
            )
    )
    private void melvador$renderSuggestionWithReadableFont(
            GuiGraphicsExtractor graphics,
            Font font,
            String suggestion,
            int x,
            int y,
            int color
    ) {
        // this$0 is cast to the accessor interface, which Mixin applies to CommandSuggestions at
        // runtime, to reach its input box.
        EditBox input = ((CommandSuggestionsAccess) this.this$0)
                .melvador$getInput();
        if (ChatTabs.usesReadableInputFont(input)) {
            graphics.text(font, ChatTabs.useReadableFont(suggestion), x, y, color);
        } else {
            // This fallback passes vanilla's own arguments through unchanged.
            graphics.text(font, suggestion, x, y, color);
        }
    }
}
