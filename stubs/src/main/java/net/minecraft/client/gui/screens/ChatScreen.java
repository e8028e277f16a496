// Stand-in for the game's ChatScreen: the chat input at the bottom of the screen, with command
// suggestions above it and the chat history shown in full behind. Return sends the line (a chat
// message, or a command when it starts with /) and closes the screen; the wheel scrolls the chat.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;
    private CommandSuggestions commandSuggestions;

    public ChatScreen(String initial) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.literal("Chat"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setResponder(value -> commandSuggestions.updateCommandInfo());
        addWidget(input);
        commandSuggestions = new CommandSuggestions(minecraft, this, input, font, 10, true);
        input.setValue(initial);
        setFocused(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (commandSuggestions.keyPressed(event)) {
            return true;
        }
        if (event.key() == KeyEvent.RETURN) {
            handleChatInput(input.getValue(), true);
            minecraft.gui.setScreen(null);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        return commandSuggestions.mouseClicked(event) || super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        minecraft.gui.hud.getChat().scrollChat((int) Math.signum(verticalAmount));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        input.extractRenderState(graphics, mouseX, mouseY, delta);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        commandSuggestions.extractRenderState(graphics, mouseX, mouseY);
    }

    /** Sends the typed line, without its outer spaces: a command without its slash, or a chat message. */
    public void handleChatInput(String text, boolean addToRecent) {
        String line = text.strip();
        if (line.isEmpty() || minecraft.player == null) {
            return;
        }
        if (line.startsWith("/")) {
            minecraft.player.connection.sendCommand(line.substring(1));
        } else {
            minecraft.player.connection.sendChat(line);
        }
    }
}
