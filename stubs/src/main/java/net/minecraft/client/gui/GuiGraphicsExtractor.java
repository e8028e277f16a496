// Stand-in for the game's GuiGraphicsExtractor: collects what a frame's screen and HUD draw. Nothing
// is rendered; each text, fill, outline and scissor call is recorded where it lands on screen (the
// pose's translation and scale applied), so a console can print what the player would see.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /**
     * One recorded call: its kind, screen rectangle, scale, colour and, for text, the text, its fonts and
     * the colours its own styles give (runs of colour and length; empty when no piece sets one).
     */
    public record Draw(String kind, float x1, float y1, float x2, float y2, float scale, int color, String text,
            String fonts, String colours) {
        @Override
        public String toString() {
            String place = String.format(Locale.ROOT, "%s %.1f,%.1f %.1f,%.1f", kind, x1, y1, x2, y2);
            if (scale != 1) {
                place += String.format(Locale.ROOT, " x%.2f", scale);
            }
            if (!kind.startsWith("scissor")) {
                place += String.format(" #%08X", color);
            }
            return text == null ? place
                    : place + " [" + fonts + "] \"" + text + "\"" + (colours.isEmpty() ? "" : " " + colours);
        }
    }

    public final List<Draw> draws = new ArrayList<>();
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", x1, y1, x2, y2, color, null, null, null);
    }

    /** A one-pixel frame around the rectangle. */
    public void outline(int x, int y, int width, int height, int color) {
        record("outline", x, y, x + width, y + height, color, null, null, null);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        record("scissor", x1, y1, x2, y2, 0, null, null, null);
    }

    public void disableScissor() {
        record("scissor-off", 0, 0, 0, 0, 0, null, null, null);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        text(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    /**
     * shadow is ignored and one text draw is recorded; the game draws a darker copy one pixel down
     * and to the right under the text.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        TreeSet<String> fonts = new TreeSet<>();
        List<Integer> colours = new ArrayList<>();
        text.accept((position, style, codepoint) -> {
            colours.add(style.color());
            String id = style.getFont() instanceof FontDescription.Resource resource
                    ? resource.id().toString() : style.getFont().toString();
            fonts.add(id.startsWith("minecraft:") ? id.substring(10) : id);
            return true;
        });
        record("text", x, y, x + font.width(text), y + font.lineHeight, color, FormattedCharSequence.plain(text),
                String.join(",", fonts), colourRuns(colours));
    }

    // "#RRGGBB:N" per run of code points with one style colour ("-" for none), or "" when none has one.
    private static String colourRuns(List<Integer> colours) {
        StringBuilder runs = new StringBuilder();
        int end;
        for (int start = 0; start < colours.size(); start = end) {
            Integer colour = colours.get(start);
            end = start + 1;
            while (end < colours.size() && Objects.equals(colours.get(end), colour)) {
                end++;
            }
            runs.append(runs.isEmpty() ? "" : " ").append(colour == null ? "-" : String.format("#%06X", colour))
                    .append(':').append(end - start);
        }
        return colours.stream().allMatch(Objects::isNull) ? "" : runs.toString();
    }

    private void record(String kind, int x1, int y1, int x2, int y2, int color, String text, String fonts,
            String colours) {
        Vector2f from = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f to = pose.transformPosition(x2, y2, new Vector2f());
        draws.add(new Draw(kind, from.x, from.y, to.x, to.y, pose.m00(), color, text, fonts, colours));
    }
}
