/*
 * Exposes the chat component's private layout values: height, scale, width, line height, the
 * wrapped lines and the scroll offset. Other code can use them to work out where chat lines are
 * drawn.
 */
package com.melvador.v263.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentLayoutAccess {
    /**
     * Invokers call the real methods, so the values they return already include any injected caps,
     * such as the compacting limits in ChatComponentTabsMixin.
     */
    @Invoker("getHeight")
    int melvador$getHeight();

    @Invoker("getScale")
    double melvador$getScale();

    @Invoker("getWidth")
    int melvador$getWidth();

    @Invoker("getLineHeight")
    int melvador$getLineHeight();

    @Accessor("trimmedMessages")
    List<GuiMessage.Line> melvador$getTrimmedMessages();

    @Accessor("chatScrollbarPos")
    int melvador$getChatScrollbarPos();
}
