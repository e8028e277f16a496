/*
 * Makes command suggestions and the usage hint agree with the chat input's readable font: each
 * helper asks ChatTabs whether the shared input box uses that font and, if so, measures or
 * converts text through ChatTabs.useReadableFont, else falls back to the plain Font result. The
 * usage hint's start position is also clamped after every update.
 */
package com.melvador.v262.mixin.client;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestions;
import com.melvador.v262.ChatTabs;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CommandSuggestions.class)
public abstract class CommandSuggestionsFontMixin {
    @Shadow @Final private EditBox input;
    @Shadow private int commandUsagePosition;

    /**
     * Width is measured on the converted text so that layout matches what is drawn in the readable
     * font.
     */
    private int melvador$measureSuggestionWithReadableFont(Font font, String suggestion) {
        return ChatTabs.usesReadableInputFont(input)
            ? font.width(ChatTabs.useReadableFont(suggestion)) : font.width(suggestion);
    }

    private int melvador$measureUsageWithReadableFont(Font font, FormattedCharSequence usage) {
        return ChatTabs.usesReadableInputFont(input)
            ? font.width(ChatTabs.useReadableFont(usage)) : font.width(usage);
    }

    private FormattedCharSequence melvador$renderUsageWithReadableFont(FormattedCharSequence usage) {
        return ChatTabs.usesReadableInputFont(input) ? ChatTabs.useReadableFont(usage) : usage;
    }

    /** Keeps the usage hint from starting left of the input box. */
    @Inject(method = "updateUsageInfo", at = @At("TAIL"))
    private void melvador$keepUsageOnScreen(ParseResults<ClientSuggestionProvider> parse,
            Suggestions suggestions, CallbackInfo ci) {
        // Example: with the input at x 4 and a computed position of 0, the hint starts at 4; a
        // position of 40 is kept.
        if (ChatTabs.usesReadableInputFont(input)) commandUsagePosition = Math.max(input.getX(), commandUsagePosition);
    }
}
