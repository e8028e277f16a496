/*
 * Shows a failure message under a fixed title, with one Back button that returns to the parent
 * screen. The message is wrapped again on each render to the current width, at most 460 units and
 * never closer than 16 units to either edge. The text block is placed near the vertical centre.
 */
package com.melvador.v263.profile;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

final class ProfileMessageScreen extends Screen {
    private final Screen parent;
    private final String message;
    ProfileMessageScreen(Screen parent, String message) {
        super(ProfileUi.text("Profile switch failed"));
        this.parent = parent;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(ProfileUi.button(width / 2 - 75, height - 36, 150, 18,
                "Back", false, button -> onClose()));
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        List<FormattedCharSequence> lines = ProfileUi.wrap(font, message, Math.min(460, width - 32), ProfileUi.BODY);
        // Example: 4 lines at height 240 give top = max(35, 120 - 20) = 100, and the title is
        // drawn 24 above that. Top never goes above 35.
        int top = Math.max(35, height / 2 - lines.size() * 5);
        ProfileUi.centered(graphics, font, title.getString(), width / 2F, top - 24, ProfileUi.TITLE, 0xFFFFFFFF);
        for (int i = 0; i < lines.size(); i++) {
            // Each line is centred using its width multiplied by BODY, the same factor it is drawn
            // with.
            ProfileUi.draw(graphics, font, lines.get(i),
                    (width - font.width(lines.get(i)) * ProfileUi.BODY) / 2F, top + i * 11, ProfileUi.BODY, 0xFFD5D8DE);
        }
    }
}
