// Stand-in for the game's Font: measures, cuts and wraps text. Each code point advances by the width
// of the font its style names (see advance), one more when bold, so the same text measures
// differently in another font. Nothing is drawn.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(Font::advance);

    /**
     * The fonts the game ships, each with its own fixed advance: default 6, uniform (the plain
     * unicode font) 5, alt and illageralt 7. A font the game does not have is drawn with the default
     * font's glyphs.
     */
    static float advance(int codepoint, Style style) {
        String font = style.getFont() instanceof FontDescription.Resource resource
                ? resource.id().toString() : "minecraft:default";
        // The game's fonts give each glyph its own width; here all code points of a font share one
        // advance, so widths only approximate the game's.
        float width = switch (font) {
            case "minecraft:uniform" -> 5;
            case "minecraft:alt", "minecraft:illageralt" -> 7;
            default -> 6;
        };
        return style.isBold() ? width + 1 : width;
    }

    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int width) {
        return splitter.plainHeadByWidth(text, width, Style.EMPTY);
    }

    /** The longest start, or with tail the longest end, of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int width, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, width, Style.EMPTY) : plainSubstrByWidth(text, width);
    }

    /** The text wrapped into lines no wider than the width. */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        return splitter.splitLines(text, width, Style.EMPTY).stream().map(FormattedCharSequence::of).toList();
    }

    public StringSplitter getSplitter() {
        return splitter;
    }
}
