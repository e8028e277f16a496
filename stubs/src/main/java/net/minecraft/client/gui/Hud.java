// Stand-in for the game's Hud: what is drawn over the world every frame: the action bar message and
// the chat. It counts GUI ticks, which stamp chat messages.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

public class Hud {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private int guiTicks;
    private Component overlayMessage;
    private int overlayMessageTime;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Font font = getFont();
        if (overlayMessage != null && overlayMessageTime > 0) {
            graphics.text(font, overlayMessage.getVisualOrderText(), (graphics.guiWidth() - font.width(overlayMessage)) / 2,
                    graphics.guiHeight() - 68, 0xFFFFFFFF);
        }
        chat.extractRenderState(graphics, font, guiTicks, minecraft.gui.screen() instanceof ChatScreen);
    }

    public void tick() {
        guiTicks++;
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
    }

    public Font getFont() {
        return minecraft.font;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public int getGuiTicks() {
        return guiTicks;
    }

    /** The action bar message, shown for three seconds. */
    public void setOverlayMessage(Component message) {
        overlayMessage = message;
        overlayMessageTime = 60;
    }
}
