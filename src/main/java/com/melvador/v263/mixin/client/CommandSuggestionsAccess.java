/*
 * Exposes the edit box a command suggestions helper is bound to. The suggestion list renderer uses
 * it to check whether that box uses the readable font.
 */
package com.melvador.v263.mixin.client;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSuggestions.class)
public interface CommandSuggestionsAccess {
    @Accessor("input")
    EditBox melvador$getInput();
}
