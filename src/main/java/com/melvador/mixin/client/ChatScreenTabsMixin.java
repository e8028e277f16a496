/*
 * Fits the chat screen to the tab panel. The input box and its background are narrowed and pinned
 * to the left, ending at ChatTabs.chatPanelRightEdge. Tabs are drawn at the start of each frame,
 * left clicks are offered to tab selection first, and each submitted line goes to
 * selectSystemForCommand before vanilla handles it.
 */
package com.melvador.mixin.client;

import com.melvador.ChatTabs;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;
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
        // x is set first because the width cap is measured from it; with a right edge of 184, the
        // width is capped at 180. The max(1, ...) keeps the width positive when the edge lies at
        // or left of x.
        this.input.setX(4);
        this.input.setWidth(Math.min(
                this.input.getWidth(),
                Math.max(1, ChatTabs.chatPanelRightEdge() - this.input.getX())
        ));
        ChatTabs.applyInputFont(this.input);
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void melvador$renderChatTabs(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci
    ) {
        ChatScreen screen = (ChatScreen) (Object) this;
        ChatTabs.render(graphics, screen.getFont(), screen.height);
    }

    /**
     * Ordinal 0 picks the first fill call in extractRenderState, which these two hooks treat as
     * the input background; index 2 is that call's right x coordinate.
     */
    @ModifyArg(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V", ordinal = 0),
            index = 2
    )
    private int melvador$compactInputBackground(int originalRight) {
        return Math.min(originalRight, ChatTabs.chatPanelRightEdge());
    }

    @ModifyArg(
            method = "extractRenderState",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V", ordinal = 0),
            index = 0
    )
    private int melvador$alignInputBackgroundLeft(int originalLeft) {
        // Index 0 is the left x; pinning it to 0 while the right side is capped makes the
        // background span from the screen edge to the panel edge.
        return 0;
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void melvador$selectChatTab(
            MouseButtonEvent event, boolean doubled, CallbackInfoReturnable<Boolean> cir
    ) {
        ChatScreen screen = (ChatScreen) (Object) this;
        // Only the left button is offered; when handleClick consumes it, returning true ends
        // mouseClicked before vanilla runs, while other buttons and missed clicks fall through.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT
                && ChatTabs.handleClick(event.x(), event.y(), screen.height, screen.getFont())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "handleChatInput", at = @At("HEAD"))
    private void melvador$switchToSystemForCommand(
            String submittedText, boolean addToRecent, CallbackInfo ci
    ) {
        // Runs for every submitted line, command or not, and before vanilla processes it; ChatTabs
        // alone decides whether to switch.
        ChatTabs.selectSystemForCommand(submittedText);
    }
}
