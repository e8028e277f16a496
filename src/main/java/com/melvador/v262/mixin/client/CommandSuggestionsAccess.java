/*
 * Exposes the edit box a CommandSuggestions instance reads from; CommandSuggestionsListFontMixin
 * uses it to check that box's font setting.
 */
package com.melvador.v262.mixin.client;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSuggestions.class)
public interface CommandSuggestionsAccess {
    @Accessor("input")
    EditBox melvador$getInput();
}
