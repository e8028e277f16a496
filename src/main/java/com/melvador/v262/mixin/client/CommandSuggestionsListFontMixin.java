/*
 * Draws each entry of the command suggestion list in the readable font whenever the enclosing
 * suggestions' input box uses it, reaching that box through CommandSuggestionsAccess.
 */
package com.melvador.v262.mixin.client;

import com.melvador.v262.ChatTabs;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(CommandSuggestions.SuggestionsList.class)
public abstract class CommandSuggestionsListFontMixin {
    // Synthetic reference to the enclosing CommandSuggestions instance.
    @Shadow @Final private CommandSuggestions this$0;

    private void melvador$renderSuggestionWithReadableFont(GuiGraphicsExtractor graphics, Font font,
            String suggestion, int x, int y, int color) {
        // The input belongs to the outer CommandSuggestions, so it is fetched on each call rather
        // than stored.
        EditBox input = ((CommandSuggestionsAccess)this$0).melvador$getInput();
        if (ChatTabs.usesReadableInputFont(input)) {
            graphics.text(font, ChatTabs.useReadableFont(suggestion), x, y, color);
        } else {
            graphics.text(font, suggestion, x, y, color);
        }
    }
}
