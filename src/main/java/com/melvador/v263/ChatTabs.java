package com.melvador.v263;

import com.melvador.v263.mixin.client.ChatComponentLayoutAccess;
import com.melvador.v263.mixin.client.EditBoxFormattersAccess;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Client chat tabs (player chat apart from system messages, server and client) and the readable font
 * of the chat input. One chat per client, so the state is static.
 */
public final class ChatTabs {
    /**
     * The game's own plain unicode font: every client has it, so the mod ships no font resource.
     */
    private static final FontDescription READABLE_FONT =
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("minecraft", "uniform"));
    /**
     * Applied to whole strings; text built from a Component keeps its own font, see
     * useReadableFont(Component).
     */
    private static final Style READABLE = Style.EMPTY.withFont(READABLE_FONT);
    /**
     * The strip is drawn this many pixels tall right above the chat's top visible line, and clicks
     * are tested against the same band.
     */
    private static final int TAB_HEIGHT = 11;
    // Weak, so a closed chat screen's box is not kept.
    private static final Set<EditBox> READABLE_INPUTS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Constant order is both the left-to-right draw order and the index into unseen.
     */
    private enum Tab {
        CHAT("Chat"), SYSTEM("System");

        private final String label;

        Tab(String label) {
            this.label = label;
        }

        static Tab of(GuiMessageSource source) {
            // Only player chat goes to the Chat tab; server, client and every other source land in
            // System.
            return source == GuiMessageSource.PLAYER ? CHAT : SYSTEM;
        }
    }

    private static Tab selected = Tab.CHAT;
    /**
     * Per tab, messages that arrived while another tab was selected; selecting a tab clears its
     * own count.
     */
    private static final int[] unseen = new int[Tab.values().length];

    private ChatTabs() {
    }

    /**
     * Runs while the HUD is being built (Minecraft.gui is not set yet), so only the chat is touched.
     */
    public static void applyFilter(ChatComponent chat) {
        chat.setVisibleMessageFilter(message -> isVisible(message.source()));
    }

    public static void onMessage(GuiMessageSource source) {
        Tab tab = Tab.of(source);
        // A message for the selected tab is already on screen, so it is not counted as unseen.
        if (tab != selected) unseen[tab.ordinal()]++;
    }

    /**
     * The filter asks this too, so a message is either stored by the chat or kept by the mixin, never
     * both.
     */
    public static boolean isVisible(GuiMessageSource source) {
        return Tab.of(source) == selected;
    }

    public static void render(GuiGraphicsExtractor graphics, Font font, int screenHeight) {
        int x = 0;
        int top = stripTop(screenHeight);
        for (Tab tab : Tab.values()) {
            FormattedCharSequence label = label(tab);
            // Three pixels of padding each side of the label, then a 1 px gap: a 30 px label spans
            // 0 to 36 and the next tab starts at 37.
            int right = x + font.width(label) + 6;
            graphics.fill(x, top, right, top + TAB_HEIGHT, tab == selected ? 0xC0000000 : 0x60000000);
            graphics.text(font, label, x + 3, top + 2, tab == selected ? 0xFFFFFFFF : 0xFFA0A0A0);
            x = right + 1;
        }
    }

    /**
     * Must lay tabs out exactly as render does, or clicks land on the wrong tab. A click in the 1
     * px gap hits no tab.
     */
    public static boolean handleClick(double x, double y, int screenHeight, Font font) {
        int top = stripTop(screenHeight);
        // False lets the click go on to the chat itself.
        if (y < top || y >= top + TAB_HEIGHT) return false;
        int left = 0;
        for (Tab tab : Tab.values()) {
            int right = left + font.width(label(tab)) + 6;
            if (x >= left && x < right) {
                select(tab);
                return true;
            }
            left = right + 1;
        }
        return false;
    }

    /**
     * A command's replies are system messages, so its tab is shown before they arrive.
     */
    public static void selectSystemForCommand(String text) {
        // Leading spaces are stripped first, so " /help" also counts as a command.
        if (text.strip().startsWith("/")) select(Tab.SYSTEM);
    }

    /**
     * Shown at the bottom left while the chat screen is closed; when it is open the tabs show the
     * counts.
     */
    public static void renderHiddenTabNotice(GuiGraphicsExtractor graphics, Font font, int guiHeight) {
        if (Minecraft.getInstance().gui.screen() instanceof ChatScreen) return;
        for (Tab tab : Tab.values()) {
            if (unseen[tab.ordinal()] > 0) {
                FormattedCharSequence notice = useReadableFont(unseen[tab.ordinal()] + " new in " + tab.label);
                // Every tab's notice uses the same spot, so a later tab with unseen messages draws
                // over an earlier one.
                graphics.fill(2, guiHeight - 14, 6 + font.width(notice), guiHeight - 2, 0x80000000);
                graphics.text(font, notice, 4, guiHeight - 12, 0xFFFFFF55);
            }
        }
    }

    /**
     * The chat draws its panel from x 0 to its scaled width plus 8, under its scale.
     */
    public static int chatPanelRightEdge() {
        ChatComponentLayoutAccess chat = (ChatComponentLayoutAccess) chat();
        double scale = chat.melvador$getScale();
        // E.g. width 320 at scale 0.5: floor(320 / 0.5) + 8 = 648, times 0.5 gives 324.
        return (int) (((int) Math.floor(chat.melvador$getWidth() / scale) + 8) * scale);
    }

    public static void reset() {
        Arrays.fill(unseen, 0);
        select(Tab.CHAT);
    }

    /**
     * The box's formatters keep their say (e.g. command syntax colours); what they answer, or the
     * plain text when none does, is drawn in the readable font.
     */
    public static void applyInputFont(EditBox input) {
        List<EditBox.TextFormatter> formatters = ((EditBoxFormattersAccess) input).melvador$getFormatters();
        // A null answer stays null, so a later formatter, and in the end the appended fallback,
        // can still answer.
        formatters.replaceAll(formatter -> (text, firstIndex) -> {
            FormattedCharSequence formatted = formatter.format(text, firstIndex);
            return formatted == null ? null : useReadableFont(formatted);
        });
        // Added last, so it only answers when every formatter before it returned null.
        formatters.add((text, firstIndex) -> useReadableFont(text));
        READABLE_INPUTS.add(input);
    }

    public static boolean usesReadableInputFont(EditBox input) {
        return input != null && READABLE_INPUTS.contains(input);
    }

    /**
     * A font the text sets itself is kept.
     */
    public static Component useReadableFont(Component text) {
        // The font sits on an empty parent, and a child's own font overrides what it inherits;
        // that is why a font set by the text survives.
        return Component.empty().withStyle(READABLE).append(text);
    }

    public static FormattedCharSequence useReadableFont(String text) {
        return FormattedCharSequence.forward(text, READABLE);
    }

    public static FormattedCharSequence useReadableFont(FormattedCharSequence text) {
        // Unlike the Component overload, this forces the readable font on every character, even
        // where the text chose another.
        return sink -> text.accept((position, style, codepoint) -> sink.accept(position, style.withFont(READABLE_FONT), codepoint));
    }

    public static int readableWidth(Font font, String text) {
        return font.width(useReadableFont(text));
    }

    /**
     * Font.plainSubstrByWidth in the readable font: the longest start (fromEnd: end) that fits.
     */
    public static String readableSubstrByWidth(Font font, String text, int width, boolean fromEnd) {
        return fromEnd ? font.getSplitter().plainTailByWidth(text, width, READABLE)
                : font.getSplitter().plainHeadByWidth(text, width, READABLE);
    }

    private static void select(Tab tab) {
        selected = tab;
        unseen[tab.ordinal()] = 0;
        // Rebuilds the chat's shown lines so the filter for the new tab takes effect at once.
        chat().rescaleChat();
    }

    private static FormattedCharSequence label(Tab tab) {
        return useReadableFont(unseen[tab.ordinal()] > 0 ? tab.label + " (" + unseen[tab.ordinal()] + ")" : tab.label);
    }

    // The strip sits on the topmost line the open chat shows, so it follows the chat's size, scale and
    // scroll position.
    private static int stripTop(int screenHeight) {
        ChatComponentLayoutAccess chat = (ChatComponentLayoutAccess) chat();
        double scale = chat.melvador$getScale();
        int lineHeight = chat.melvador$getLineHeight();
        // Lines below the scroll offset, capped by how many fit in the chat's height. E.g. 30
        // lines, scrolled by 5, height 180 and line height 9 give min(25, 20) = 20.
        int lines = Math.clamp(chat.melvador$getTrimmedMessages().size() - chat.melvador$getChatScrollbarPos(), 0,
                chat.melvador$getHeight() / lineHeight);
        // The chat's bottom sits 40 px above the screen bottom, in unscaled units. E.g. height 480
        // at scale 1 gives 440, then 440 - 20 * 9 - 11 = 249 for the strip's top.
        int bottom = (int) Math.floor((screenHeight - 40) / scale);
        return (int) Math.floor((bottom - lines * lineHeight) * scale) - TAB_HEIGHT;
    }

    private static ChatComponent chat() {
        return Minecraft.getInstance().gui.hud.getChat();
    }
}
