/*
 * Adds chat tabs to the chat component. The tab filter is installed at construction, and each
 * incoming message's text is rewritten through ChatTabs.useReadableFont. Each message's source is
 * reported to ChatTabs, and a message the current tab hides is still inserted into allMessages.
 * The component's width, height and scale are also capped.
 */
package com.melvador.mixin.client;

import com.melvador.ChatTabs;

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

    /**
     * Installs the chat tab filter once, when the component is constructed.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void melvador$installChatTabFilter(Minecraft minecraft, CallbackInfo ci) {
        ChatTabs.applyFilter((ChatComponent) (Object) this);
    }

    /**
     * With argsOnly and ordinal 0 this replaces the first Component parameter, the message
     * content, before any of addMessage's body runs.
     */
    @ModifyVariable(method = "addMessage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Component melvador$useReadableChatFont(Component original) {
        return ChatTabs.useReadableFont(original);
    }

    @Inject(method = "addMessage", at = @At("TAIL"))
    private void melvador$retainHiddenTabMessage(
            Component content,
            MessageSignature signature,
            GuiMessageSource source,
            GuiMessageTag tag,
            CallbackInfo ci
    ) {
        // onMessage sees every message, visible or hidden, before the visibility decision.
        ChatTabs.onMessage(source);
        if (ChatTabs.isVisible(source)) {
            return;
        }

        // Because the HEAD ModifyVariable rewrote the parameter slot, content here is already the
        // readable-font version, stamped with the current GUI tick.
        GuiMessage hidden = new GuiMessage(
                this.minecraft.gui.hud.getGuiTicks(), content, signature, source, tag
        );
        // The newest entry goes to index 0 and the oldest are dropped from the end until 100
        // remain; with 101 entries, one removal runs.
        this.allMessages.addFirst(hidden);
        while (this.allMessages.size() > 100) {
            this.allMessages.removeLast();
        }
    }

    @Inject(method = "getWidth", at = @At("RETURN"), cancellable = true)
    private void melvador$compactChatWidth(CallbackInfoReturnable<Integer> cir) {
        // Width never exceeds 180; a vanilla width of 320 becomes 180, while 150 stays 150.
        cir.setReturnValue(Math.min(cir.getReturnValue(), 180));
    }

    @Inject(method = "getHeight", at = @At("RETURN"), cancellable = true)
    private void melvador$compactChatHeight(CallbackInfoReturnable<Integer> cir) {
        // An open chat screen allows up to 126, otherwise 72; a vanilla height of 180 becomes 126
        // while typing and 72 otherwise.
        boolean focused = this.minecraft.gui.screen() instanceof ChatScreen;
        cir.setReturnValue(Math.min(cir.getReturnValue(), focused ? 126 : 72));
    }

    @Inject(method = "getScale", at = @At("RETURN"), cancellable = true)
    private void melvador$compactChatScale(CallbackInfoReturnable<Double> cir) {
        // Scale never exceeds 0.90; a setting of 1.0 renders at 0.9, while 0.5 is unchanged.
        cir.setReturnValue(Math.min(cir.getReturnValue(), 0.90D));
    }
}
