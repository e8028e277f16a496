// Stand-in for the game's text Style: colour, formats, click action and font of a piece of text. A
// null field is unset and takes the parent's value (see applyTo).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Only these eight fields; the game's Style also has a hover event, an insertion and a shadow
 * colour, and holds its colour as a TextColor.
 */
public record Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
        Boolean obfuscated, ClickEvent clickEvent, FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    /** The font the text is drawn in: the default font when unset. */
    public FontDescription getFont() {
        return font != null ? font : FontDescription.DEFAULT;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public Style withFont(FontDescription value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, value);
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, font);
    }

    public Style withColor(ChatFormatting formatting) {
        return formatting.isColor() ? withColor(formatting.getColor()) : this;
    }

    private Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, font);
    }

    private Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, font);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, font);
    }

    private Style withStrikethrough(Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent, font);
    }

    private Style withObfuscated(Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent, font);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event, font);
    }

    /** Adds a colour or format and keeps everything else; reset gives the empty style. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    /** As a legacy code does: a colour clears the formats set before it, a format adds to them. */
    public Style applyLegacyFormat(ChatFormatting formatting) {
        if (formatting.isColor()) {
            return new Style(formatting.getColor(), false, false, false, false, false, clickEvent, font);
        }
        return applyFormat(formatting);
    }

    /** This style over a parent: every unset field takes the parent's value. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, font != null ? font : parent.font);
    }
}
