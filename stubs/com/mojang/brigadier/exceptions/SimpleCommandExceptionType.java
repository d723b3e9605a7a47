// Stand-in for Brigadier's SimpleCommandExceptionType (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/** A kind of command error with a fixed message. */
public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    /** The error with no position in the input. */
    public CommandSyntaxException create() {
        return new CommandSyntaxException(message, null, -1);
    }

    /** The error at the reader's current position. */
    public CommandSyntaxException createWithContext(StringReader reader) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }
}
