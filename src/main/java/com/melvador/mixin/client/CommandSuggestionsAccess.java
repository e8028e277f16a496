/*
 * Exposes a CommandSuggestions instance's private input box, so the suggestion list renderer can
 * tell which font that box uses.
 */
package com.melvador.mixin.client;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSuggestions.class)
public interface CommandSuggestionsAccess {
    @Accessor("input") EditBox melvador$getInput();
}
