/*
 * Adapts the chat screen to ChatTabs. The input box moves to the left edge and is narrowed to the
 * chat panel, and the tabs are drawn before the screen's own content each frame. The first
 * background fill is stretched from x=0 to the panel's right edge. Left clicks on a tab are
 * consumed, and each submitted line is shown to ChatTabs before vanilla handles it.
 */
package com.melvador.v263.mixin.client;

import com.melvador.v263.ChatTabs;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.sdl.SDLMouse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ChatScreenTabsMixin {
    @Shadow protected EditBox input;

    @Inject(method = "init", at = @At("TAIL"))
    private void melvador$compactChatInput(CallbackInfo ci) {
        // The box is moved first because the width clip below measures from its new x.
        input.setX(4);
        // The box ends at the panel's right edge; Math.max keeps the width at least 1. For
        // example, a right edge of 184 gives min(original, 180), and an edge of 2 gives 1.
        input.setWidth(Math.min(input.getWidth(), Math.max(1, ChatTabs.chatPanelRightEdge() - input.getX())));
        // Applied after vanilla init, so the readable font is set on the box that init created.
        ChatTabs.applyInputFont(input);
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void melvador$renderChatTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        ChatScreen screen = (ChatScreen) (Object) this;
        // Called at HEAD, before the screen's own extraction, with the screen height passed for
        // placing the tabs.
        ChatTabs.render(graphics, screen.getFont(), screen.height);
    }

    /**
     * ordinal 0 picks the first fill call in the method, and index 2 is its right x. It is clamped
     * to the panel edge, so a full-width fill ends there instead.
     */
    @ModifyArg(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V", ordinal = 0), index = 2)
    private int melvador$compactInputBackground(int originalRight) {
        return Math.min(originalRight, ChatTabs.chatPanelRightEdge());
    }

    /**
     * Same fill call. Index 0 is the left x, and forcing it to 0 makes the background start at the
     * screen edge even though the box itself sits at x=4.
     */
    @ModifyArg(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V", ordinal = 0), index = 0)
    private int melvador$alignInputBackgroundLeft(int originalLeft) {
        return 0;
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void melvador$selectChatTab(MouseButtonEvent event, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        ChatScreen screen = (ChatScreen) (Object) this;
        // Only the left button is taken; the click is consumed only when a tab was actually hit, so other
        // clicks stay normal.
        if (event.button() == SDLMouse.SDL_BUTTON_LEFT && ChatTabs.handleClick(event.x(), event.y(), screen.height, screen.getFont())) cir.setReturnValue(true);
    }

    @Inject(method = "handleChatInput", at = @At("HEAD"))
    private void melvador$switchToSystemForCommand(String submittedText, boolean addToRecent, CallbackInfo ci) {
        // This hook never cancels, so vanilla still handles the text afterwards. ChatTabs decides
        // from the raw submitted string whether to switch tabs.
        ChatTabs.selectSystemForCommand(submittedText);
    }
}
