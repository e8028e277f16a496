// Stand-in for the game's FormattedCharSink: receives a text one code point at a time with its
// style; answering false stops the text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codepoint);
}
