/*
 * Converts a string into a styled chat component: a literal backslash-n becomes a line break,
 * &#RRGGBB sets a hex colour, & with a legacy code applies that format, and the reset code clears
 * all styling. Text is gathered into runs, and each run is flushed with the style in force before
 * the style changes.
 */
package com.melvador.v262;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class FormattedRegionMessage {
	private FormattedRegionMessage() { }

	public static Component parse(String source) {
		MutableComponent result = Component.empty();
		StringBuilder text = new StringBuilder();
		Style style = Style.EMPTY;
		for (int i = 0; i < source.length(); i++) {
			char current = source.charAt(i);
			if (current == '\\' && i + 1 < source.length() && source.charAt(i + 1) == 'n') {
				text.append('\n');
				i++;
				continue;
			}
			// A lone & at the very end is kept as text.
			if (current != '&' || i + 1 >= source.length()) {
				text.append(current);
				continue;
			}
			// Six characters must follow &#; if they are not valid hex, the pair is retried as a
			// legacy code.
			if (source.charAt(i + 1) == '#' && i + 7 < source.length()) {
				String hex = source.substring(i + 2, i + 8);
				try {
					append(result, text, style);
					style = style.withColor(Integer.parseInt(hex, 16));
					i += 7;
					continue;
				} catch (NumberFormatException ignored) {
					// Not a hex colour; fall back to legacy formatting codes.
				}
			}
			ChatFormatting formatting = ChatFormatting.getByCode(source.charAt(i + 1));
			// An & before a character that is no formatting code stays in the text.
			if (formatting == null) {
				text.append(current);
				continue;
			}
			append(result, text, style);
			style = formatting == ChatFormatting.RESET ? Style.EMPTY : style.applyLegacyFormat(formatting);
			i++;
		}
		append(result, text, style);
		return result;
	}

	private static void append(MutableComponent result, StringBuilder text, Style style) {
		if (text.isEmpty()) return;
		result.append(Component.literal(text.toString()).withStyle(style));
		text.setLength(0);
	}
}
