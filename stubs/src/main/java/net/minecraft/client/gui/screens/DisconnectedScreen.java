// Stand-in for the game's DisconnectedScreen: shown when the connection to a server ends, with the
// reason the server (or the client) gave.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DisconnectedScreen extends Screen {
    private final DisconnectionDetails details;

    public DisconnectedScreen(Component title, DisconnectionDetails details) {
        super(title);
        this.details = details;
    }

    @Override
    protected void init() {
        // The game's screen returns to the parent screen it was given; this one takes none, and
        // Back just calls onClose.
        addRenderableWidget(new Button(width / 2 - 100, height / 2 + 40, 200, 20, Component.literal("Back"),
                button -> onClose(), narration -> narration.get()) {
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, title.getString(), (width - font.width(title)) / 2, height / 2 - 30, 0xFFAAAAAA);
        int y = height / 2 - 10;
        for (FormattedCharSequence line : font.split(details.reason(), width - 50)) {
            graphics.text(font, line, (width - font.width(line)) / 2, y, 0xFFFFFFFF);
            y += font.lineHeight;
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
