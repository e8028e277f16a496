package com.melvador.v263;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Converts lightweight editor markup into a vanilla text component.
 *
 * <p>Supported tokens are {@code \n}, legacy {@code &} codes, and 24-bit
 * {@code &#rrggbb} colors. Any malformed sequence is shown as literal text.</p>
 */
public final class FormattedRegionMessage {
	private FormattedRegionMessage() {}

	public static Component parse(String source) {
		MutableComponent result = Component.empty();
		StringBuilder buffer = new StringBuilder();
		Style style = Style.EMPTY;

		for (int index = 0; index < source.length(); index++) {
			char character = source.charAt(index);

			// Only the two-character sequence backslash and 'n' becomes a newline; a trailing
			// backslash stays literal.
			if (character == '\\' && index + 1 < source.length() && source.charAt(index + 1) == 'n') {
				buffer.append('\n');
				index++;
				continue;
			}

			if (character == '&' && index + 1 < source.length()) {
				// Requires eight characters: '&', '#' and six hex digits, so a shorter "&#" falls
				// through to the legacy-code check.
				if (source.charAt(index + 1) == '#' && index + 7 < source.length()) {
					String hex = source.substring(index + 2, index + 8);
					try {
						// Text written before the color change keeps the old style.
						flush(result, buffer, style);
						style = style.withColor(Integer.parseInt(hex, 16));
						index += 7;
						continue;
					} catch (NumberFormatException ignored) {
						// Treat an invalid hex literal as plain text.
					}
				}

				ChatFormatting formatting = ChatFormatting.getByCode(source.charAt(index + 1));
				if (formatting == null) {
					// Only the '&' is written here; the next character is handled as ordinary
					// input on the following iteration.
					buffer.append(character);
					continue;
				}

				flush(result, buffer, style);
				// RESET drops all styling, including a hex color; other codes are added to the
				// current style.
				style = formatting == ChatFormatting.RESET ? Style.EMPTY : style.applyLegacyFormat(formatting);
				index++;
				continue;
			}

			buffer.append(character);
		}

		flush(result, buffer, style);
		return result;
	}

	private static void flush(MutableComponent result, StringBuilder buffer, Style style) {
		if (buffer.isEmpty()) return;
		result.append(Component.literal(buffer.toString()).withStyle(style));
		buffer.setLength(0);
	}
}
