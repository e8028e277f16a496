/*
 * Keeps command suggestion measuring and usage rendering consistent with the readable font when
 * ChatTabs reports that the bound input uses it. Each hook checks that same input and otherwise
 * falls back to the original vanilla call. The width used for layout therefore comes from the same
 * text form that is drawn.
 */
package com.melvador.v263.mixin.client;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestions;
import com.melvador.v263.ChatTabs;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CommandSuggestions.class)
public abstract class CommandSuggestionsFontMixin {
    @Shadow @Final private EditBox input;
    @Shadow private int commandUsagePosition;

    @Inject(method = "updateUsageInfo", at = @At("TAIL"))
    private void melvador$keepUsageOnScreen(ParseResults<ClientSuggestionProvider> parse,
            Suggestions suggestions, CallbackInfo ci) {
        // The usage hint's left position is clamped so it never starts left of the input box. For
        // example, a computed -12 with the input at x=4 becomes 4; ordinary inputs keep the
        // vanilla position.
        if (ChatTabs.usesReadableInputFont(input)) commandUsagePosition = Math.max(input.getX(), commandUsagePosition);
    }

    /**
     * Measures each suggestion as it will be drawn, so the list's width fits the readable glyphs
     * rather than the plain string.
     */
    @Redirect(method = "showSuggestions", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Font;width(Ljava/lang/String;)I"))
    private int melvador$measureSuggestionWithReadableFont(Font font, String suggestion) {
        return ChatTabs.usesReadableInputFont(input) ? font.width(ChatTabs.useReadableFont(suggestion)) : font.width(suggestion);
    }

    /**
     * The usage box width is measured on the converted sequence, matching what extractUsage later
     * draws.
     */
    @Redirect(method = "recomputeUsageBoxWidth", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/Font;width(Lnet/minecraft/util/FormattedCharSequence;)I"))
    private int melvador$measureUsageWithReadableFont(Font font, FormattedCharSequence usage) {
        return ChatTabs.usesReadableInputFont(input) ? font.width(ChatTabs.useReadableFont(usage)) : font.width(usage);
    }

    /**
     * Index 1 is the text argument of the draw call. Converting it here makes the drawn usage
     * match the width measured in recomputeUsageBoxWidth.
     */
    @ModifyArg(method = "extractUsage", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;III)V"), index = 1)
    private FormattedCharSequence melvador$renderUsageWithReadableFont(FormattedCharSequence usage) {
        return ChatTabs.usesReadableInputFont(input) ? ChatTabs.useReadableFont(usage) : usage;
    }
}
