/*
 * Pairs EditBox's text clipping, measuring and suggestion drawing with variants that follow the
 * readable font: each checks ChatTabs.usesReadableInputFont for this box and picks ChatTabs'
 * readable helpers when true, otherwise the plain Font call with the same arguments.
 */
package com.melvador.v262.mixin.client;

import com.melvador.v262.ChatTabs;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EditBox.class)
public abstract class EditBoxSuggestionFontMixin {
    /**
     * Clips from the start; the readable path passes fromEnd as false to match the plain
     * two-argument call.
     */
    private String melvador$clipWithReadableFont(Font font, String text, int width) {
        EditBox input = (EditBox)(Object)this;
        return ChatTabs.usesReadableInputFont(input)
            ? ChatTabs.readableSubstrByWidth(font, text, width, false)
            : font.plainSubstrByWidth(text, width);
    }

    private String melvador$clipBackwardsWithReadableFont(Font font, String text, int width,
            boolean fromEnd) {
        EditBox input = (EditBox)(Object)this;
        return ChatTabs.usesReadableInputFont(input)
            ? ChatTabs.readableSubstrByWidth(
                font, text, width, fromEnd)
            : font.plainSubstrByWidth(text, width, fromEnd);
    }

    /**
     * Readable width comes from ChatTabs.readableWidth rather than Font.width, so measurements
     * stay in step with the readable clipping above.
     */
    private int melvador$measureWithReadableFont(Font font, String text) {
        EditBox input = (EditBox)(Object)this;
        return ChatTabs.usesReadableInputFont(input)
            ? ChatTabs.readableWidth(font, text) : font.width(text);
    }

    private void melvador$renderSuggestionWithReadableFont(GuiGraphicsExtractor graphics, Font font,
            String suggestion, int x, int y, int color, boolean shadow) {
        EditBox input = (EditBox)(Object)this;
        if (ChatTabs.usesReadableInputFont(input)) {
            graphics.text(font, ChatTabs.useReadableFont(suggestion), x, y, color, shadow);
        } else {
            graphics.text(font, suggestion, x, y, color, shadow);
        }
    }
}
