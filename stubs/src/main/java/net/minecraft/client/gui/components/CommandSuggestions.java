// Stand-in for the game's CommandSuggestions: what the chat input shows while a command is typed.
// The line is parsed against the commands the server sent; completions of its last word are listed
// (SuggestionsList, shown by itself as they arrive; up, down and tab pick one) or, when there are
// none, a usage line: the syntax error, or what may follow. The parsed part of the command is drawn
// grey, the rest red.
package net.minecraft.client.gui.components;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class CommandSuggestions {
    private final Minecraft minecraft;
    private final Screen screen;
    private final EditBox input;
    private final Font font;
    private final int lineLimit;
    private final boolean anchorToBottom;
    private final List<FormattedCharSequence> commandUsage = new ArrayList<>();
    private int commandUsagePosition;
    private int commandUsageWidth;
    private ParseResults<ClientSuggestionProvider> currentParse;
    private CompletableFuture<Suggestions> pendingSuggestions;
    private SuggestionsList suggestions;
    private boolean keepSuggestions;

    public CommandSuggestions(Minecraft minecraft, Screen screen, EditBox input, Font font, int lineLimit,
            boolean anchorToBottom) {
        this.minecraft = minecraft;
        this.screen = screen;
        this.input = input;
        this.font = font;
        this.lineLimit = lineLimit;
        this.anchorToBottom = anchorToBottom;
        input.addFormatter(this::formatChat);
    }

    /** Reads the input again: a command (typed up to its end) is parsed and its last word completed. */
    public void updateCommandInfo() {
        String text = input.getValue();
        if (!keepSuggestions) {
            suggestions = null;
            input.setSuggestion(null);
        }
        commandUsage.clear();
        ClientPacketListener connection = minecraft.getConnection();
        // Text without a leading slash gets no completions here, unlike the game, which also
        // completes player names in plain chat.
        if (!text.startsWith("/") || connection == null || input.getCursorPosition() != text.length()) {
            currentParse = null;
            pendingSuggestions = null;
            return;
        }
        ParseResults<ClientSuggestionProvider> parse =
                connection.getCommands().parse(text.substring(1), connection.getSuggestionsProvider());
        CompletableFuture<Suggestions> future = connection.getCommands().getCompletionSuggestions(parse);
        currentParse = parse;
        pendingSuggestions = future;
        future.thenAccept(found -> minecraft.execute(() -> {
            if (pendingSuggestions == future) {
                updateUsageInfo(parse, found);
            }
        }));
    }

    private void updateUsageInfo(ParseResults<ClientSuggestionProvider> parse, Suggestions found) {
        commandUsage.clear();
        String text = input.getValue();
        if (!found.getList().isEmpty()) {
            Suggestion first = found.getList().getFirst();
            String typed = text.substring(Math.min(text.length(), first.range().start() + 1));
            input.setSuggestion(first.text().startsWith(typed) && first.text().length() > typed.length()
                    ? first.text().substring(typed.length()) : null);
            if (suggestions == null) {
                showSuggestions(false);
            }
        } else if (!parse.complete()) {
            String error = parse.getError() != null ? parse.getError().getMessage() : "Unknown command";
            commandUsage.add(Component.literal(error).withStyle(ChatFormatting.RED).getVisualOrderText());
            commandUsagePosition = input.getScreenX(0);
        } else if (parse.getLastNode() != null && !parse.getLastNode().getChildren().isEmpty()) {
            List<String> next = new ArrayList<>();
            for (CommandNode<ClientSuggestionProvider> child : parse.getLastNode().getChildren()) {
                next.add(child instanceof ArgumentCommandNode ? "<" + child.getName() + ">" : child.getName());
            }
            commandUsage.add(Component.literal(String.join(" | ", next)).withStyle(ChatFormatting.GRAY)
                    .getVisualOrderText());
            commandUsagePosition = input.getScreenX(text.length());
        }
        recomputeUsageBoxWidth();
    }

    /** Lists the completions that arrived for the line (immediateNarration: say the first one at once). */
    public void showSuggestions(boolean immediateNarration) {
        // The immediateNarration argument is ignored in this stub, while the game uses it to have
        // the first completion narrated at once.
        Suggestions found = pendingSuggestions == null ? null : pendingSuggestions.getNow(null);
        if (found == null || found.getList().isEmpty()) {
            return;
        }
        int width = 0;
        for (Suggestion suggestion : found.getList()) {
            width = Math.max(width, font.width(suggestion.text()));
        }
        int x = Math.clamp(input.getScreenX(found.getList().getFirst().range().start() + 1) - 1, 0,
                Math.max(0, screen.width - width - 2));
        int shown = Math.min(found.getList().size(), lineLimit);
        int y = anchorToBottom ? screen.height - 15 - shown * 12 : 72;
        suggestions = new SuggestionsList(x, y, width, found.getList());
    }

    private void recomputeUsageBoxWidth() {
        commandUsageWidth = 0;
        for (FormattedCharSequence line : commandUsage) {
            commandUsageWidth = Math.max(commandUsageWidth, font.width(line));
        }
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (suggestions != null) {
            suggestions.extractRenderState(graphics, mouseX, mouseY);
        } else {
            extractUsage(graphics);
        }
    }

    private void extractUsage(GuiGraphicsExtractor graphics) {
        for (int i = 0; i < commandUsage.size(); i++) {
            int y = anchorToBottom ? screen.height - 27 - 12 * i : 72 + 12 * i;
            graphics.fill(commandUsagePosition - 1, y, commandUsagePosition + commandUsageWidth + 1, y + 12, 0xD0000000);
            graphics.text(font, commandUsage.get(i), commandUsagePosition, y + 2, 0xFFFFFFFF);
        }
    }

    public boolean keyPressed(KeyEvent event) {
        if (suggestions != null && suggestions.keyPressed(event)) {
            return true;
        }
        if (event.key() == KeyEvent.TAB) {
            showSuggestions(true);
            return true;
        }
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event) {
        return suggestions != null && suggestions.mouseClicked(event);
    }

    // The command as far as it parses in grey, the rest in red; chat text stays plain.
    private FormattedCharSequence formatChat(String text, int firstIndex) {
        if (currentParse == null) {
            return FormattedCharSequence.forward(text, Style.EMPTY);
        }
        int split = Math.clamp(currentParse.getCursor() + 1 - firstIndex, 0, text.length());
        // The game colours literals grey and each argument in turn aqua, yellow, green, light
        // purple and gold, but this stub greys the whole parsed part.
        return FormattedCharSequence.composite(List.of(
                FormattedCharSequence.forward(text.substring(0, split), Style.EMPTY.withColor(ChatFormatting.GRAY)),
                FormattedCharSequence.forward(text.substring(split), Style.EMPTY.withColor(ChatFormatting.RED))));
    }

    /** The list of completions under (or over) the input; current is the picked one. */
    public class SuggestionsList {
        private final int x;
        private final int y;
        private final int width;
        private final List<Suggestion> list;
        private int offset;
        private int current;
        // Where the word being completed ends in the input: after the typed part, then after the
        // completion last put in.
        private int wordEnd;

        private SuggestionsList(int x, int y, int width, List<Suggestion> list) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.list = list;
            this.wordEnd = list.getFirst().range().end() + 1;
        }

        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            int shown = Math.min(list.size(), lineLimit);
            graphics.fill(x, y, x + width + 2, y + shown * 12, 0xD0000000);
            for (int i = 0; i < shown; i++) {
                graphics.text(font, list.get(offset + i).text(), x + 1, y + 2 + 12 * i,
                        offset + i == current ? 0xFFFFFF00 : 0xFFAAAAAA);
            }
        }

        public boolean keyPressed(KeyEvent event) {
            switch (event.key()) {
                case KeyEvent.UP -> cycle(-1);
                case KeyEvent.DOWN -> cycle(1);
                // Tab always steps forward here, while the game steps back when shift is held.
                case KeyEvent.TAB -> {
                    useSuggestion();
                    cycle(1);
                }
                case KeyEvent.ESCAPE -> suggestions = null;
                default -> {
                    return false;
                }
            }
            return true;
        }

        public boolean mouseClicked(MouseButtonEvent event) {
            int row = (int) Math.floor((event.y() - y) / 12);
            if (event.x() < x || event.x() >= x + width + 2 || row < 0 || row >= Math.min(list.size(), lineLimit)) {
                return false;
            }
            current = offset + row;
            useSuggestion();
            return true;
        }

        public void cycle(int step) {
            // Only the selection and scroll offset move here, while the game also shows the newly
            // selected completion as the grey suggestion in the input.
            current = Math.floorMod(current + step, list.size());
            offset = Math.clamp(offset, current - lineLimit + 1, current);
        }

        /** Puts the picked completion in place of the word it completes; the list stays for cycling. */
        public void useSuggestion() {
            Suggestion suggestion = list.get(current);
            String value = input.getValue();
            int start = suggestion.range().start() + 1;
            keepSuggestions = true;
            input.setValue(value.substring(0, start) + suggestion.text() + value.substring(Math.min(value.length(), wordEnd)));
            wordEnd = start + suggestion.text().length();
            input.moveCursorTo(wordEnd, false);
            keepSuggestions = false;
        }
    }
}
