// Stand-in for the game's ChatComponent: the chat history (allMessages, newest first, at most 100)
// and its wrapped lines (trimmedMessages, newest first), drawn at the bottom left of the HUD: recent
// lines only, or every line that fits while the chat screen is open, from chatScrollbarPos up. A
// message is stored only when the visible-message filter accepts it; rescaleChat rebuilds the lines
// from the history through the filter.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatComponent.class);
    private static final int MAX_MESSAGES = 100;
    /** Ticks a line stays on the HUD while the chat screen is closed. */
    private static final int SHOWN_TICKS = 200;

    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;
    private Predicate<GuiMessage> visibleMessageFilter = message -> true;
    // The player's chat settings: width and heights as fractions of the largest, scale, line spacing.
    private double chatWidth = 1.0D;
    private double chatHeightFocused = 1.0D;
    private double chatHeightUnfocused = 0.5D;
    private double chatScale = 1.0D;
    private double chatLineSpacing = 0.0D;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Only messages the filter accepts are stored and shown; the shown lines are rebuilt at once. */
    public void setVisibleMessageFilter(Predicate<GuiMessage> filter) {
        visibleMessageFilter = filter;
        rescaleChat();
    }

    public void addServerSystemMessage(Component message) {
        addMessage(message, null, GuiMessageSource.SYSTEM_SERVER, GuiMessageTag.system());
    }

    public void addPlayerMessage(Component message, MessageSignature signature, GuiMessageTag tag) {
        addMessage(message, signature, GuiMessageSource.PLAYER, tag);
    }

    private void addMessage(Component content, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        GuiMessage message = new GuiMessage(minecraft.gui.hud.getGuiTicks(), content, signature, source, tag);
        LOGGER.info("[CHAT] {}", content.getString());
        if (visibleMessageFilter.test(message)) {
            allMessages.addFirst(message);
            while (allMessages.size() > MAX_MESSAGES) {
                allMessages.removeLast();
            }
            addTrimmedLines(message);
        }
    }

    private void addTrimmedLines(GuiMessage message) {
        List<FormattedCharSequence> lines = minecraft.font.split(message.content(), (int) Math.floor(getWidth() / getScale()));
        for (int i = 0; i < lines.size(); i++) {
            trimmedMessages.addFirst(new GuiMessage.Line(message.addedTime(), lines.get(i), message.tag(), i == lines.size() - 1));
        }
        while (trimmedMessages.size() > MAX_MESSAGES) {
            trimmedMessages.removeLast();
        }
    }

    /** Rebuilds the shown lines from the history, through the filter, and scrolls to the newest. */
    public void rescaleChat() {
        trimmedMessages.clear();
        chatScrollbarPos = 0;
        for (GuiMessage message : allMessages.reversed()) {
            if (visibleMessageFilter.test(message)) {
                addTrimmedLines(message);
            }
        }
    }

    /** Scrolls by lines (positive: back to older lines), within the lines there are. */
    public void scrollChat(int lines) {
        int shown = getHeight() / getLineHeight();
        chatScrollbarPos = Math.clamp(chatScrollbarPos + lines, 0, Math.max(0, trimmedMessages.size() - shown));
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int guiTicks, boolean focused) {
        double scale = getScale();
        int lineHeight = getLineHeight();
        int width = (int) Math.floor(getWidth() / scale);
        int bottom = (int) Math.floor((graphics.guiHeight() - 40) / scale);
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        int shown = 0;
        for (int i = chatScrollbarPos; i < trimmedMessages.size() && shown < getHeight() / lineHeight; i++) {
            GuiMessage.Line line = trimmedMessages.get(i);
            // Here a line disappears at once after SHOWN_TICKS; the game fades it out towards the
            // end of that time.
            if (focused || guiTicks - line.addedTime() < SHOWN_TICKS) {
                int y = bottom - (shown + 1) * lineHeight;
                graphics.fill(0, y, width + 8, y + lineHeight, 0x80000000);
                graphics.text(font, line.content(), 4, y + (lineHeight - 8) / 2, 0xFFFFFFFF);
                shown++;
            }
        }
        graphics.pose().popMatrix();
    }

    private boolean isChatFocused() {
        return minecraft.gui.screen() instanceof ChatScreen;
    }

    private int getWidth() {
        return getWidth(chatWidth);
    }

    private int getHeight() {
        return getHeight(isChatFocused() ? chatHeightFocused : chatHeightUnfocused);
    }

    private double getScale() {
        return chatScale;
    }

    private int getLineHeight() {
        return (int) (9 * (chatLineSpacing + 1));
    }

    /** The chat width in pixels for a width setting (1 is the widest, 320). */
    public static int getWidth(double setting) {
        // The game maps the setting from 40 to 320 pixels (0.5 gives 180); this stub scales from
        // zero with a floor of 40 (0.5 gives 160).
        return Math.max(40, (int) Math.round(setting * 320));
    }

    /** The chat height in pixels for a height setting (1 is the tallest, 180). */
    public static int getHeight(double setting) {
        // The game gives 20 plus 160 times the setting (0.5 gives 100); here 0.5 gives 90.
        return Math.max(20, (int) Math.round(setting * 180));
    }
}
