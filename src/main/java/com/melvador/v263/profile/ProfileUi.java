/*
 * Drawing helpers for profile screens. Text goes through ChatTabs.useReadableFont and is wrapped
 * or drawn at a fractional scale by translating and scaling the pose stack. Buttons get a flat
 * panel look. Colours are ARGB ints.
 */
package com.melvador.v263.profile;

import com.melvador.v263.ChatTabs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ProfileUi {
	/**
	 * Text scale factors used by callers and by button labels.
	 */
	static final float SMALL = .70F, BODY = .85F, TITLE = .90F;
	static final int PANEL = 0xD022252B, BORDER = 0xFF555B66, ACCENT = 0xFF55DDE8,
			ADD = 0xB0786217, REMOVE = 0xB0702528;
	private ProfileUi() {}

	static Component text(String value) { return ChatTabs.useReadableFont(Component.literal(value)); }

	static List<FormattedCharSequence> wrap(Font font, String value, int width, float scale) {
		// Wraps at the unscaled width the shrunken text can fill. For example, 170 pixels at BODY
		// .85 allows 200 font units. The minimum of 1 keeps the split width positive.
		return font.split(text(value), Math.max(1, (int) (width / scale)));
	}

	static void draw(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence value,
			float x, float y, float scale, int color) {
		// Push and pop keep the translate and scale from leaking into later drawing.
		graphics.pose().pushMatrix(); graphics.pose().translate(x, y); graphics.pose().scale(scale, scale);
		graphics.text(font, value, 0, 0, color, false); graphics.pose().popMatrix();
	}

	static void draw(GuiGraphicsExtractor graphics, Font font, String value,
			float x, float y, float scale, int color) {
		draw(graphics, font, ChatTabs.useReadableFont(value), x, y, scale, color);
	}

	static void centered(GuiGraphicsExtractor graphics, Font font, String value,
			float center, float y, float scale, int color) {
		// Measures through text() so the width uses the same readable font that is drawn, then
		// shifts left by half the scaled width.
		draw(graphics, font, value, center - font.width(text(value)) * scale / 2f, y, scale, color);
	}

	static Button button(int x, int y, int width, int height, String label,
			boolean primary, Button.OnPress press) {
		// The narration supplier returns the default message unchanged.
		return new Button(x, y, width, height, text(label), press, msg -> msg.get()) {
			@Override protected void extractContents(GuiGraphicsExtractor g, int mouseX,
					int mouseY, float delta) {
				// The fill highlights only when the button is active and hovered or focused. The
				// outline uses the accent colour for active primary or highlighted buttons.
				boolean hot = active && isHoveredOrFocused();
				g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
						hot ? 0xE02B5360 : PANEL);
				g.outline(getX(), getY(), getWidth(), getHeight(),
						active && (primary || hot) ? ACCENT : BORDER);
				Font font = Minecraft.getInstance().font;
				// Labels shrink below BODY when they are wider than the button minus 8 pixels of
				// padding. For example, width 60 with an 80-unit label gives 52/80 = 0.65.
				float scale = Math.min(BODY, (getWidth() - 8f) / Math.max(1, font.width(getMessage())));
				// Centres vertically using the scaled line height, and greys the label when the
				// button is inactive.
				centered(g, font, getMessage().getString(), getX() + getWidth() / 2f,
						getY() + (getHeight() - font.lineHeight * scale) / 2f, scale,
						active ? 0xFFFFFFFF : 0xFF919F9F);
			}
		};
	}
}
