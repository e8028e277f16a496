/*
 * Ties the chat component to ChatTabs. It installs the tab filter once construction ends and
 * rewrites each incoming message into the readable font. It also records every message's source
 * and caps the reported width, height and scale. A message whose source the current tab hides is
 * inserted by this mixin at the front of the full history, with that history trimmed to 100
 * entries.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.ChatTabs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatComponent.class)
public abstract class ChatComponentTabsMixin {
    @Shadow private Minecraft minecraft;
    @Shadow private List<GuiMessage> allMessages;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void melvador$installChatTabFilter(Minecraft minecraft, CallbackInfo ci) {
        ChatTabs.applyFilter((ChatComponent) (Object) this);
    }

    /**
     * Replaces the content argument before the vanilla body reads it, so later code in addMessage
     * works with the readable-font component.
     */
    @ModifyVariable(method = "addMessage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Component melvador$useReadableChatFont(Component original) {
        return ChatTabs.useReadableFont(original);
    }

    @Inject(method = "addMessage", at = @At("TAIL"))
    private void melvador$retainHiddenTabMessage(Component content, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag, CallbackInfo ci) {
        // Every message's source is reported before the visibility check, so hidden messages are
        // counted too.
        ChatTabs.onMessage(source);
        if (ChatTabs.isVisible(source)) {
            return;
        }
        // The current GUI tick becomes the entry's timestamp, and the signature, source and tag
        // are kept, so the stored entry matches a normal one.
        GuiMessage hidden = new GuiMessage(minecraft.gui.hud.getGuiTicks(), content, signature, source, tag);
        // The newest entry goes first and trimming removes from the end. For example, a 101st
        // entry drops the oldest one and leaves 100.
        allMessages.addFirst(hidden);
        while (allMessages.size() > 100) allMessages.removeLast();
    }

    @Inject(method = "getWidth", at = @At("RETURN"), cancellable = true)
    private void melvador$compactChatWidth(CallbackInfoReturnable<Integer> cir) {
        // The cap applies to the vanilla result, so a smaller setting still wins. For example, 320
        // becomes 180 and 150 stays 150.
        cir.setReturnValue(Math.min(cir.getReturnValue(), 180));
    }

    @Inject(method = "getHeight", at = @At("RETURN"), cancellable = true)
    private void melvador$compactChatHeight(CallbackInfoReturnable<Integer> cir) {
        // The height limit depends on whether the chat screen is open. It allows at most 126 while
        // typing and 72 otherwise; a vanilla 180 becomes 126 or 72.
        boolean focused = minecraft.gui.screen() instanceof ChatScreen;
        cir.setReturnValue(Math.min(cir.getReturnValue(), focused ? 126 : 72));
    }

    @Inject(method = "getScale", at = @At("RETURN"), cancellable = true)
    private void melvador$compactChatScale(CallbackInfoReturnable<Double> cir) {
        // The scale is never above 0.90; a vanilla 1.0 becomes 0.90 and 0.5 stays 0.5.
        cir.setReturnValue(Math.min(cir.getReturnValue(), 0.90D));
    }
}
