/*
 * Gives other code the edit box's private list of text formatters; the accessor returns the field
 * itself, so changes to the list affect the box.
 */
package com.melvador.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface EditBoxFormattersAccess {
    @Accessor("formatters")
    List<EditBox.TextFormatter> melvador$getFormatters();
}
