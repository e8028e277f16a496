// Stand-in for the game's EditBox: a one-line text field with a cursor, a selection, a scrolled view
// (displayPos is the first shown character), a grey suggestion after the text and formatters that
// style the shown text (the first formatter with an answer wins; plain text otherwise).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    /** SDL's modifier bit for a held shift key: moving the cursor then selects. */
    private static final int SHIFT = 0x0003;

    private final Font font;
    private final List<TextFormatter> formatters = new ArrayList<>();
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean centered;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textX;
    private int textY;
    private String suggestion;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        updateTextPosition();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange();
    }

    /** Puts the text in place of the selection (or at the cursor), leaving out control characters and §. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(c -> c >= ' ' && c != 127 && c != '§').forEach(allowed::appendCodePoint);
        int room = maxLength - value.length() + (end - start);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        moveCursorTo(start + inserted.length(), false);
        onValueChange();
    }

    // Deletes the selection, or count characters from the cursor (backwards when negative).
    private void deleteChars(int count) {
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int other = Math.clamp((long) cursorPos + count, 0, value.length());
        int start = Math.min(cursorPos, other);
        value = value.substring(0, start) + value.substring(Math.max(cursorPos, other));
        moveCursorTo(start, false);
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.clamp(position, 0, value.length());
        scrollTo(cursorPos);
    }

    public void moveCursorTo(int position, boolean select) {
        setCursorPosition(position);
        if (!select) {
            highlightPos = cursorPos;
        }
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
        updateTextPosition();
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        updateTextPosition();
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Grey text shown after the value while the cursor is at its end; null for none. */
    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void addFormatter(TextFormatter formatter) {
        formatters.add(formatter);
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        updateTextPosition();
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        scrollTo(cursorPos);
    }

    /** The screen x of the character at the index (the text's left edge for one scrolled out of view). */
    public int getScreenX(int index) {
        return index > value.length() ? getX()
                : textX + font.width(value.substring(displayPos, Math.max(displayPos, index)));
    }

    // Places the shown text: at the inner left edge, or centred in the box.
    private void updateTextPosition() {
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int left = bordered ? getX() + 4 : getX();
        textX = centered ? left + (getInnerWidth() - font.width(shown)) / 2 : left;
        textY = bordered ? getY() + (height - 8) / 2 : getY();
    }

    // Scrolls so the position is in view: back to it when it is left of the shown part, forward until
    // the text up to it just fits when it is past the right edge.
    private void scrollTo(int position) {
        displayPos = Math.min(displayPos, value.length());
        if (position < displayPos) {
            displayPos = position;
        }
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (position > displayPos + shown.length()) {
            displayPos = position - font.plainSubstrByWidth(value.substring(0, position), getInnerWidth(), true).length();
        }
        updateTextPosition();
    }

    // The index of the character boundary left of the x.
    private int findClickedPositionInText(double mouseX) {
        int offset = (int) Math.floor(mouseX) - textX;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        return displayPos + font.plainSubstrByWidth(shown, offset).length();
    }

    private FormattedCharSequence applyFormat(String text, int firstIndex) {
        for (TextFormatter formatter : formatters) {
            FormattedCharSequence formatted = formatter.format(text, firstIndex);
            if (formatted != null) {
                return formatted;
            }
        }
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1,
                    isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (!shown.isEmpty()) {
            graphics.text(font, applyFormat(shown, displayPos), textX, textY, 0xFFE0E0E0, true);
        }
        int cursorX = textX + font.width(shown.substring(0, Math.clamp(cursorPos - displayPos, 0, shown.length())));
        int highlightX = textX + font.width(shown.substring(0, Math.clamp(highlightPos - displayPos, 0, shown.length())));
        if (highlightX != cursorX) {
            graphics.fill(Math.min(cursorX, highlightX), textY - 1, Math.max(cursorX, highlightX),
                    textY + font.lineHeight, 0xFF0000FF);
        }
        if (suggestion != null && cursorPos == value.length()) {
            graphics.text(font, suggestion, cursorX, textY, 0xFF808080, true);
        }
        if (isFocused()) {
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + font.lineHeight, 0xFFD0D0D0);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubled) {
        moveCursorTo(findClickedPositionInText(event.x()), false);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        boolean select = (event.modifiers() & SHIFT) != 0;
        switch (event.key()) {
            case KeyEvent.LEFT -> moveCursorTo(cursorPos - 1, select);
            case KeyEvent.RIGHT -> moveCursorTo(cursorPos + 1, select);
            case KeyEvent.HOME -> moveCursorTo(0, select);
            case KeyEvent.END -> moveCursorToEnd(select);
            case KeyEvent.BACKSPACE -> deleteChars(-1);
            case KeyEvent.DELETE -> deleteChars(1);
            // The game's EditBox also handles select all, copy, cut, paste and word jumps with
            // ctrl; this stub answers only these six keys.
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Unlike the game's EditBox, which takes characters only while visible, focused and
        // editable, this stub inserts every typed character and always returns true.
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    /** Styles the shown part of the value (firstIndex is where it starts in the value); null when it has no say. */
    @FunctionalInterface
    public interface TextFormatter {
        FormattedCharSequence format(String text, int firstIndex);
    }
}
