/*
 * Exposes EditBox's list of text formatters so code outside the class can reach it.
 */
package com.melvador.v262.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface EditBoxFormattersAccess {
    @Accessor("formatters")
    List<EditBox.TextFormatter> melvador$getFormatters();
}
