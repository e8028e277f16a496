// Stand-in for the game's StringSplitter: measures styled text and cuts or wraps it to a width, from
// the width its WidthProvider gives each code point in its style.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(String text) {
        return stringWidth(FormattedCharSequence.forward(text, Style.EMPTY));
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(FormattedCharSequence.of(text));
    }

    public float stringWidth(FormattedCharSequence text) {
        float[] width = {0};
        text.accept((position, style, codepoint) -> {
            width[0] += widthProvider.getWidth(codepoint, style);
            return true;
        });
        return width[0];
    }

    /** The length of the longest start of the text that fits in maxWidth. */
    public int plainIndexAtWidth(String text, int maxWidth, Style style) {
        float width = 0;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            width += widthProvider.getWidth(text.codePointAt(i), style);
            if (width > maxWidth) {
                return i;
            }
        }
        return text.length();
    }

    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        return text.substring(0, plainIndexAtWidth(text, maxWidth, style));
    }

    /** The longest end of the text that fits in maxWidth. */
    public String plainTailByWidth(String text, int maxWidth, Style style) {
        float width = 0;
        for (int i = text.length(); i > 0; ) {
            int codepoint = text.codePointBefore(i);
            width += widthProvider.getWidth(codepoint, style);
            if (width > maxWidth) {
                return text.substring(i);
            }
            i -= Character.charCount(codepoint);
        }
        return text;
    }

    /**
     * Wraps the text into lines no wider than maxWidth: at the last space that fits (the space is
     * dropped), inside a word only when no space fits, and at every line break. A line holds at least
     * one character.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<Integer> codepoints = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((partStyle, part) -> {
            part.codePoints().forEach(codepoint -> {
                codepoints.add(codepoint);
                styles.add(partStyle);
            });
            return Optional.empty();
        }, style);
        List<FormattedText> lines = new ArrayList<>();
        int start = 0;
        while (start < codepoints.size()) {
            float width = 0;
            int end = start;
            int lastSpace = -1;
            while (end < codepoints.size() && codepoints.get(end) != '\n') {
                width += widthProvider.getWidth(codepoints.get(end), styles.get(end));
                if (width > maxWidth && end > start) {
                    break;
                }
                if (codepoints.get(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            boolean wrapped = end < codepoints.size() && codepoints.get(end) != '\n';
            if (wrapped && lastSpace > start) {
                end = lastSpace;
            }
            lines.add(line(codepoints, styles, start, end));
            boolean skip = end < codepoints.size() && (codepoints.get(end) == '\n' || codepoints.get(end) == ' ');
            start = skip ? end + 1 : end;
        }
        return lines;
    }

    // One wrapped line: its runs of equally styled code points.
    private static FormattedText line(List<Integer> codepoints, List<Style> styles, int start, int end) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                int runStart = start;
                for (int i = start; i <= end; i++) {
                    if (i == end || !styles.get(i).equals(styles.get(runStart))) {
                        if (i > runStart) {
                            StringBuilder run = new StringBuilder();
                            codepoints.subList(runStart, i).forEach(run::appendCodePoint);
                            Optional<T> result = consumer.accept(styles.get(runStart).applyTo(parent), run.toString());
                            if (result.isPresent()) {
                                return result;
                            }
                        }
                        runStart = i;
                    }
                }
                return Optional.empty();
            }
        };
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codepoint, Style style);
    }
}
