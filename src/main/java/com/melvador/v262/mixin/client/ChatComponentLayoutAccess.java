/*
 * Exposes ChatComponent's private layout getters, its trimmed line list and its scroll offset to
 * code outside the class. Because the invokers call the real methods, the height, width and scale
 * they return already include the caps applied in ChatComponentTabsMixin.
 */
package com.melvador.v262.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentLayoutAccess {
    @Invoker("getHeight") int melvador$getHeight();

    @Invoker("getScale") double melvador$getScale();

    @Invoker("getWidth") int melvador$getWidth();

    @Invoker("getLineHeight") int melvador$getLineHeight();

    @Accessor("trimmedMessages") List<GuiMessage.Line> melvador$getTrimmedMessages();

    @Accessor("chatScrollbarPos") int melvador$getChatScrollbarPos();
}
