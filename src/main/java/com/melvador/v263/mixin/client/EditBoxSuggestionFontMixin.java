/*
 * Replaces an edit box's text clipping, width measuring and suggestion drawing with readable-font
 * versions whenever ChatTabs says this box uses the readable font. The clipping and width hooks
 * cover drawing, text positioning, scrolling and click hit-testing together. Caret placement and
 * clicked character positions are therefore computed from the same widths as the drawn text.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.ChatTabs;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(EditBox.class)
public abstract class EditBoxSuggestionFontMixin {
    /**
     * Two-argument clip, which keeps the start of the text, so false is passed as the fromEnd
     * flag.
     */
    @Redirect(method = {"extractWidgetRenderState", "updateTextPosition", "scrollTo", "findClickedPositionInText"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Font;plainSubstrByWidth(Ljava/lang/String;I)Ljava/lang/String;"))
    private String melvador$clipWithReadableFont(Font font, String text, int width) {
        EditBox input = (EditBox) (Object) this;
        return ChatTabs.usesReadableInputFont(input) ? ChatTabs.readableSubstrByWidth(font, text, width, false) : font.plainSubstrByWidth(text, width);
    }

    /**
     * scrollTo also clips from the end. fromEnd is forwarded so the readable version picks the
     * visible tail the same way vanilla does.
     */
    @Redirect(method = "scrollTo", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/Font;plainSubstrByWidth(Ljava/lang/String;IZ)Ljava/lang/String;"))
    private String melvador$clipBackwardsWithReadableFont(Font font, String text, int width, boolean fromEnd) {
        EditBox input = (EditBox) (Object) this;
        return ChatTabs.usesReadableInputFont(input) ? ChatTabs.readableSubstrByWidth(font, text, width, fromEnd) : font.plainSubstrByWidth(text, width, fromEnd);
    }

    /**
     * getScreenX is included so the caret's x position uses the same widths as the drawn text.
     */
    @Redirect(method = {"extractWidgetRenderState", "updateTextPosition", "getScreenX"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Font;width(Ljava/lang/String;)I"))
    private int melvador$measureWithReadableFont(Font font, String text) {
        EditBox input = (EditBox) (Object) this;
        return ChatTabs.usesReadableInputFont(input) ? ChatTabs.readableWidth(font, text) : font.width(text);
    }

    /**
     * Only the overload with a shadow flag is redirected, and the flag and colour are passed on
     * unchanged.
     */
    @Redirect(method = "extractWidgetRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V"))
    private void melvador$renderSuggestionWithReadableFont(GuiGraphicsExtractor graphics, Font font,
            String suggestion, int x, int y, int color, boolean shadow) {
        EditBox input = (EditBox) (Object) this;
        if (ChatTabs.usesReadableInputFont(input)) {
            graphics.text(font, ChatTabs.useReadableFont(suggestion), x, y, color, shadow);
        } else {
            graphics.text(font, suggestion, x, y, color, shadow);
        }
    }
}
