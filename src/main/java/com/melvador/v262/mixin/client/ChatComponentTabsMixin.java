/*
 * Adapts the chat box to chat tabs: a filter is installed once per ChatComponent, every added
 * message is reported to ChatTabs, messages from tabs not on screen are still kept in allMessages,
 * and the width, height and scale getters are clamped to fixed maxima.
 */
package com.melvador.v262.mixin.client;

import com.melvador.v262.ChatTabs;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatComponent.class)
public abstract class ChatComponentTabsMixin {
    @Shadow private Minecraft minecraft;
    @Shadow private List<GuiMessage> allMessages;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void melvador$installChatTabFilter(Minecraft minecraft, CallbackInfo ci) {
        // Runs at the constructor's tail so the filter is attached to a fully built component.
        ChatTabs.applyFilter((ChatComponent)(Object)this);
    }

    private Component melvador$useReadableChatFont(Component original) {
        return ChatTabs.useReadableFont(original);
    }

    /**
     * Keeps a bounded copy (at most 100 entries) of messages that belong to a
     * tab that is not currently visible.
     */
    @Inject(method = "addMessage", at = @At("TAIL"))
    private void melvador$retainHiddenTabMessage(Component content, MessageSignature signature,
            GuiMessageSource source, GuiMessageTag tag, CallbackInfo ci) {
        // Called before the visibility check, so ChatTabs hears about visible and hidden messages
        // alike.
        ChatTabs.onMessage(source);
        if (ChatTabs.isVisible(source)) return;

        GuiMessage hidden = new GuiMessage(minecraft.gui.hud.getGuiTicks(), content, signature, source, tag);
        // New entries go to the front and the loop trims from the back; with 100 entries stored,
        // the 101st insert is followed by one removal, leaving 100 again.
        allMessages.addFirst(hidden);
        while (allMessages.size() > 100) allMessages.removeLast();
    }

    /**
     * Caps the chat width, height and scale to keep the chat panel compact.
     */
    @Inject(method = "getWidth", at = @At("RETURN"), cancellable = true)
    private void melvador$compactChatWidth(CallbackInfoReturnable<Integer> cir) {
        // Example: a vanilla width of 320 becomes 180, while 150 stays 150.
        cir.setReturnValue(Math.min(cir.getReturnValue(), 180));
    }

    @Inject(method = "getHeight", at = @At("RETURN"), cancellable = true)
    private void melvador$compactChatHeight(CallbackInfoReturnable<Integer> cir) {
        boolean focused = minecraft.gui.screen() instanceof ChatScreen;
        // The limit is 126 while the chat screen is open and 72 otherwise; a vanilla height of 180
        // yields 126 while typing and 72 when not.
        cir.setReturnValue(Math.min(cir.getReturnValue(), focused ? 126 : 72));
    }

    @Inject(method = "getScale", at = @At("RETURN"), cancellable = true)
    private void melvador$compactChatScale(CallbackInfoReturnable<Double> cir) {
        // A scale of 1.0 becomes 0.9; 0.5 is left as is.
        cir.setReturnValue(Math.min(cir.getReturnValue(), 0.90D));
    }
}
