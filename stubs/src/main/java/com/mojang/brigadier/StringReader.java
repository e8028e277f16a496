// Stand-in for the command library's StringReader: a cursor over a typed command line that argument
// types read from.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads up to the next space or the end of the line; an empty word is an error. */
    public String readUnquotedString() throws CommandSyntaxException {
        int start = cursor;
        // Unlike the library, this reads any character but a space, and it throws on an empty word
        // instead of returning it.
        while (canRead() && peek() != ' ') {
            skip();
        }
        if (cursor == start) {
            throw new CommandSyntaxException("Expected a word", string, cursor);
        }
        return string.substring(start, cursor);
    }
}
