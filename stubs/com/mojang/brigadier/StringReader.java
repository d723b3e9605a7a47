// Stand-in for Brigadier's StringReader (the library can't be had here): only what this mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A cursor over a command line, with the reads the argument types need. */
public class StringReader {
    private static final SimpleCommandExceptionType EXPECTED_INT =
        new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    private static final DynamicCommandExceptionType INVALID_INT =
        new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid integer '" + v + "'"));
    private static final SimpleCommandExceptionType EXPECTED_LONG =
        new SimpleCommandExceptionType(new LiteralMessage("Expected long"));
    private static final DynamicCommandExceptionType INVALID_LONG =
        new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid long '" + v + "'"));
    private static final SimpleCommandExceptionType EXPECTED_START_QUOTE =
        new SimpleCommandExceptionType(new LiteralMessage("Expected quote to start a string"));
    private static final SimpleCommandExceptionType UNCLOSED_QUOTE =
        new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    private static final DynamicCommandExceptionType INVALID_ESCAPE =
        new DynamicCommandExceptionType(c -> new LiteralMessage(
            "Invalid escape sequence '\\" + c + "' in quoted string"));
    private static final DynamicCommandExceptionType EXPECTED_SYMBOL =
        new DynamicCommandExceptionType(c -> new LiteralMessage("Expected '" + c + "'"));

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    /** A second reader over the same text, starting where {@code other} is. */
    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    /** The whole text being read. */
    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** The text from the cursor to the end. */
    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Whether at least {@code length} more characters are left. */
    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    /** The character at the cursor, without moving. */
    public char peek() {
        return string.charAt(cursor);
    }

    /** The character at the cursor, moving past it. */
    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    /** Characters a word may hold without quotes: letters, digits, _ - . + */
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads a run of word characters; empty when the cursor is not on one. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    /** Reads a word, or a "double" or 'single' quoted string with \ escapes. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        if (peek() == '"' || peek() == '\'') {
            return readQuotedString();
        }
        return readUnquotedString();
    }

    private String readQuotedString() throws CommandSyntaxException {
        if (!canRead() || (peek() != '"' && peek() != '\'')) {
            throw EXPECTED_START_QUOTE.createWithContext(this);
        }
        char quote = read();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '\\') {
                if (!canRead()) {
                    break;
                }
                char escaped = read();
                if (escaped != quote && escaped != '\\') {
                    setCursor(cursor - 1);
                    throw INVALID_ESCAPE.createWithContext(this, String.valueOf(escaped));
                }
                out.append(escaped);
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw UNCLOSED_QUOTE.createWithContext(this);
    }

    /** The run of characters a number may be made of, starting at the cursor. */
    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) {
            throw EXPECTED_INT.createWithContext(this);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw INVALID_INT.createWithContext(this, number);
        }
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) {
            throw EXPECTED_LONG.createWithContext(this);
        }
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw INVALID_LONG.createWithContext(this, number);
        }
    }

    /** Reads {@code c}, or fails without moving. */
    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) {
            throw EXPECTED_SYMBOL.createWithContext(this, String.valueOf(c));
        }
        skip();
    }
}
