/*
 * Shared drawing helpers and palette for the profile screens. Text is built through
 * ChatTabs.useReadableFont and drawn at a fractional scale inside a pushed pose matrix. Centering
 * and wrapping convert widths between scaled and unscaled units. button returns a Button that
 * draws its contents with these helpers and the colors defined here.
 */
package com.melvador.v262.profile;

import com.melvador.v262.ChatTabs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ProfileUi {
    static final float SMALL = 0.70F;
    static final float BODY = 0.85F;
    static final float TITLE = 0.90F;

    /**
     * Colors are ARGB with alpha in the top byte, so PANEL is partly transparent while BORDER and
     * ACCENT are opaque.
     */
    static final int PANEL = 0xD022252B;
    static final int BORDER = 0xFF555B66;
    static final int ACCENT = 0xFF55DDE8;
    static final int ADD = 0xB0786217;
    static final int REMOVE = 0xB0702528;

    private ProfileUi() {
    }

    static Component text(String value) {
        return ChatTabs.useReadableFont(Component.literal(value));
    }

    static List<FormattedCharSequence> wrap(Font font, String value, int width, float scale) {
        // Text is drawn scaled, so the unscaled wrap width is width / scale: at scale 0.85 a
        // 170-unit area wraps at 200. The minimum of 1 keeps the width positive for tiny or zero
        // widths.
        return font.split(text(value), Math.max(1, (int) (width / scale)));
    }

    static void draw(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence text,
                     float x, float y, float scale, int color) {
        graphics.pose().pushMatrix();
        // Translating before scaling keeps x and y in screen units while only the glyphs shrink.
        // popMatrix restores the pose for later drawing.
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    static void draw(GuiGraphicsExtractor graphics, Font font, String text,
                     float x, float y, float scale, int color) {
        draw(graphics, font, ChatTabs.useReadableFont(text), x, y, scale, color);
    }

    static void centered(GuiGraphicsExtractor graphics, Font font, String text,
                         float center, float y, float scale, int color) {
        // Half of the scaled text width is subtracted from the center.
        draw(graphics, font, text, center - font.width(text(text)) * scale / 2F, y, scale, color);
    }

    static Button button(int x, int y, int width, int height, String label,
                         boolean primary, Button.OnPress press) {
        // Labels are scaled down to fit the button rather than truncated.
        return new Button(x, y, width, height, text(label), press, narration -> narration.get()) {
            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                           float deltaTicks) {
                // Primary buttons keep the accent outline without hover; disabled buttons never
                // get it.
                boolean emphasized = active && (primary || isHoveredOrFocused());
                graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                        active && isHoveredOrFocused() ? 0xE02B5360 : PANEL);
                graphics.outline(getX(), getY(), getWidth(), getHeight(),
                        emphasized ? ACCENT : BORDER);
                Font font = Minecraft.getInstance().font;
                // Labels shrink to leave 4 units on each side but never grow past BODY: a 60-wide
                // button with an 80-wide label gives min(0.85, 52 / 80) = 0.65. The max(1, ...)
                // avoids division by zero on an empty label.
                float scale = Math.min(BODY, (getWidth() - 8F) / Math.max(1, font.width(getMessage())));
                centered(graphics, font, getMessage().getString(), getX() + getWidth() / 2F,
                        getY() + (getHeight() - 9F * scale) / 2F, scale,
                        active ? 0xFFFFFFFF : 0xFF91969F);
            }
        };
    }
}
