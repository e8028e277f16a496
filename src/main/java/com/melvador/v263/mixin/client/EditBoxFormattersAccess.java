/*
 * Exposes an edit box's private list of text formatters so other code can read the formatters
 * applied to its text.
 */
package com.melvador.v263.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface EditBoxFormattersAccess {
    @Accessor("formatters")
    List<EditBox.TextFormatter> melvador$getFormatters();
}
