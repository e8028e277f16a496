/*
 * Fits the chat screen to the tab panel: the input box is moved and narrowed to the panel's right
 * edge, tabs are drawn every frame and get left clicks first, and submitting a command switches to
 * the system tab. Tab state and geometry come from ChatTabs, with the screen's height and font
 * passed in on each call.
 */
package com.melvador.v262.mixin.client;

import com.melvador.v262.ChatTabs;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ChatScreenTabsMixin {
    @Shadow protected EditBox input;

    @Inject(method = "init", at = @At("TAIL"))
    private void melvador$compactChatInput(CallbackInfo ci) {
        // The x is set first because the width below is computed from getX. Example: a right edge
        // of 184 allows at most 180; an edge at or below 4 still leaves a width of 1.
        input.setX(4);
        input.setWidth(
            Math.min(input.getWidth(), Math.max(1, ChatTabs.chatPanelRightEdge() - input.getX())));
        ChatTabs.applyInputFont(input);
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void melvador$renderChatTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick, CallbackInfo ci) {
        ChatScreen screen = (ChatScreen)(Object)this;
        // Drawn at the head, before the screen's own elements are extracted.
        ChatTabs.render(graphics, screen.getFont(), screen.height);
    }

    private int melvador$compactInputBackground(int originalRight) {
        return Math.min(originalRight, ChatTabs.chatPanelRightEdge());
    }

    private int melvador$alignInputBackgroundLeft(int originalLeft) {
        // Ignores the original value and always yields 0.
        return 0;
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void melvador$selectChatTab(MouseButtonEvent event, boolean doubled,
            CallbackInfoReturnable<Boolean> cir) {
        ChatScreen screen = (ChatScreen)(Object)this;
        if (event.button() == org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT
                && ChatTabs.handleClick(event.x(), event.y(), screen.height, screen.getFont())) {
            // Returning true marks the click as handled and skips the screen's own handling; other
            // buttons, or clicks that miss every tab, pass through unchanged.
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "handleChatInput", at = @At("HEAD"))
    private void melvador$switchToSystemForCommand(String submittedText, boolean addToRecent, CallbackInfo ci) {
        ChatTabs.selectSystemForCommand(submittedText);
    }
}
