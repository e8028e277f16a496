// Stand-in for the command library's CommandDispatcher: holds the command tree, parses a typed line
// (no leading slash) against it for a source, runs the matched command and completes the last word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    /** A nameless node that only holds the registered commands. */
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    /** The nameless node holding the registered commands. */
    public CommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, List.of());
    }

    /**
     * Matches the children of {@code node} at the reader's cursor, skipping those the source may not
     * use, and goes on down the tree after each word. Of several candidates, the first that reads the
     * whole line without error wins; failing that, one that reads the whole line, else the first.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
            List<ParseResults.Match<S>> matched) {
        int start = reader.getCursor();
        String input = reader.getString();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            ParseResults<S> result;
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected a space after the argument", input, reader.getCursor());
                }
                List<ParseResults.Match<S>> next = new ArrayList<>(matched);
                next.add(new ParseResults.Match<>(child, start, reader.getCursor(), value));
                if (reader.canRead(2)) {
                    reader.skip();
                    result = parseNodes(child, reader, source, next);
                } else {
                    result = new ParseResults<>(source, input, next, reader.getCursor(), null);
                }
            } catch (CommandSyntaxException exception) {
                result = new ParseResults<>(source, input, matched, start, exception);
            }
            if (result.complete() && result.error == null) {
                return result;
            }
            if (best == null || result.complete() && !best.complete()) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(source, input, matched, start, null);
    }

    /** Runs the command of the last matched node; a line that did not match to its end is refused. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (!parse.complete()) {
            if (parse.error != null) {
                throw parse.error;
            }
            // The library words these as "Unknown command" and "Incorrect argument for command".
            throw new CommandSyntaxException(parse.matches.isEmpty() ? "Unknown command" : "Unknown or wrong argument",
                    parse.input, parse.cursor);
        }
        Command<S> command = parse.matches.isEmpty() ? null : parse.matches.getLast().node().getCommand();
        if (command == null) {
            // The library says "Unknown command" here.
            throw new CommandSyntaxException("Unknown or incomplete command", parse.input, parse.cursor);
        }
        return command.run(parse.context(parse.matches.size()));
    }

    /**
     * Completes the word the line ends in: it follows the last matched node that ends before the end
     * of the line (or starts the line). Every child of that node the source may use offers
     * completions for it, given the arguments parsed up to that node.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input;
        CommandNode<S> parent = root;
        int start = 0;
        int count = 0;
        while (count < parse.matches.size() && parse.matches.get(count).end() < input.length()) {
            parent = parse.matches.get(count).node();
            start = parse.matches.get(count).end() + 1;
            count++;
        }
        CommandContext<S> context = parse.context(count);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.source)) {
                continue;
            }
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
            } catch (CommandSyntaxException exception) {
                // A provider that refuses the line offers nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }
}
