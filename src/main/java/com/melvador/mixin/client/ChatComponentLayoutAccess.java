/*
 * Exposes private ChatComponent layout getters, its trimmed line list and its scroll offset to
 * other code through Mixin-generated invoker and accessor methods.
 */
package com.melvador.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentLayoutAccess {
    /**
     * Invokers call the real methods, so their results already carry the width, height and scale
     * caps that ChatComponentTabsMixin adds.
     */
    @Invoker("getHeight") int melvador$getHeight();
    @Invoker("getScale") double melvador$getScale();
    @Invoker("getWidth") int melvador$getWidth();
    @Invoker("getLineHeight") int melvador$getLineHeight();
    @Accessor("trimmedMessages") List<GuiMessage.Line> melvador$getTrimmedMessages();
    @Accessor("chatScrollbarPos") int melvador$getChatScrollbarPos();
}
