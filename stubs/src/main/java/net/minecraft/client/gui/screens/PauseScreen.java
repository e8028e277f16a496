// Stand-in for the game's PauseScreen: the game menu, opened when the window loses the focus with no
// screen open; "Back to Game" closes it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        // Only Back to Game; the game's menu has many more buttons.
        addRenderableWidget(new Button(width / 2 - 102, height / 4 + 24, 204, 20, Component.literal("Back to Game"),
                button -> onClose(), narration -> narration.get()) {
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, title.getString(), (width - font.width(title)) / 2, 40, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
