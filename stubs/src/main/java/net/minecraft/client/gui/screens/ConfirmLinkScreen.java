// Stand-in for the game's ConfirmLinkScreen: asks before a web link is opened. "Open" hands the link
// to the desktop (there is none headless, so the client prints it); either answer returns to the
// screen before.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmLinkScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfirmLinkScreen.class);
    private final Screen lastScreen;
    private final URI uri;
    private final boolean trusted;

    private ConfirmLinkScreen(Screen lastScreen, URI uri, boolean trusted) {
        super(Component.literal("Do you want to open the following website?"));
        this.lastScreen = lastScreen;
        this.uri = uri;
        this.trusted = trusted;
    }

    /** Shows the question in place of lastScreen. */
    public static void confirmLinkNow(Screen lastScreen, URI uri, boolean trusted) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(lastScreen, uri, trusted));
    }

    @Override
    protected void init() {
        addRenderableWidget(new Button(width / 2 - 102, height / 2 + 30, 100, 20, Component.literal("Open"),
                button -> {
                    // "Open" only logs the link and goes back, whereas the game's screen hands the
                    // link to the system's browser before returning.
                    LOGGER.info("Opening link {}", uri);
                    onClose();
                }, narration -> narration.get()) {
        });
        addRenderableWidget(new Button(width / 2 + 2, height / 2 + 30, 100, 20, Component.literal("Cancel"),
                button -> onClose(), narration -> narration.get()) {
        });
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, title.getString(), (width - font.width(title)) / 2, height / 2 - 30, 0xFFFFFFFF);
        graphics.text(font, uri.toString(), (width - font.width(uri.toString())) / 2, height / 2 - 15, 0xFF55FFFF);
        if (!trusted) {
            String warning = "Never open links from people that you don't trust!";
            graphics.text(font, warning, (width - font.width(warning)) / 2, height / 2, 0xFFFF5555);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }
}
