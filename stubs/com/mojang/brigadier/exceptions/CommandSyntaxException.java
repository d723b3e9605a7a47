// Stand-in for Brigadier's CommandSyntaxException (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command line that could not be parsed or run; may carry where in the input it went wrong. */
public class CommandSyntaxException extends Exception {
    /** How many characters before the error position the message shows. */
    private static final int SHOWN_BEFORE = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by the position and the input just before it when known. */
    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null || cursor < 0) {
            return text;
        }
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - SHOWN_BEFORE), at);
        return text + " at position " + cursor + ": " + (at > SHOWN_BEFORE ? "..." : "")
            + before + "<--[HERE]";
    }

    /** The message alone, without the position. */
    public Message getRawMessage() {
        return message;
    }

    /** The command line the error is in, or null when not known. */
    public String getInput() {
        return input;
    }

    /** Where in the input the error is, or -1 when not known. */
    public int getCursor() {
        return cursor;
    }
}
