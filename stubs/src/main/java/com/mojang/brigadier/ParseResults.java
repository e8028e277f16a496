// Stand-in for the command library's ParseResults: how far a typed line matched the command tree,
// the nodes it matched (with where each sits in the line and what it read) and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    /** A matched node: the span of the line it read and the value read (the name for a literal). */
    record Match<S>(CommandNode<S> node, int start, int end, Object value) {
    }

    final S source;
    final String input;
    final List<Match<S>> matches;
    /** Where matching stopped: the end of the line when every word matched. */
    final int cursor;
    /** Why the next word did not match, when an argument refused it. */
    final CommandSyntaxException error;

    ParseResults(S source, String input, List<Match<S>> matches, int cursor, CommandSyntaxException error) {
        this.source = source;
        this.input = input;
        this.matches = matches;
        this.cursor = cursor;
        this.error = error;
    }

    /** Whether every word of the line matched. */
    public boolean complete() {
        return cursor == input.length();
    }

    /** Where matching stopped. */
    public int getCursor() {
        return cursor;
    }

    /** Why the next word did not match, or null. */
    public CommandSyntaxException getError() {
        return error;
    }

    /** The last node matched, or null when not even the first word matched. */
    public CommandNode<S> getLastNode() {
        return matches.isEmpty() ? null : matches.getLast().node();
    }

    /** The context a command or provider sees, holding the arguments of the first {@code count} matches. */
    CommandContext<S> context(int count) {
        Map<String, Object> arguments = new HashMap<>();
        for (Match<S> match : matches.subList(0, count)) {
            if (match.node() instanceof ArgumentCommandNode<S, ?> argument) {
                arguments.put(argument.getName(), match.value());
            }
        }
        return new CommandContext<>(source, arguments);
    }
}
