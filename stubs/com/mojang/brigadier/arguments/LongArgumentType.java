// Stand-in for Brigadier's LongArgumentType (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A whole number (long) within [min, max]. */
public class LongArgumentType implements ArgumentType<Long> {
    private final long min;
    private final long max;

    private LongArgumentType(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public static LongArgumentType longArg() {
        return longArg(Long.MIN_VALUE);
    }

    public static LongArgumentType longArg(long min) {
        return longArg(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    /** The value of the long argument {@code name}. */
    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        if (value < min) {
            reader.setCursor(start);
            throw outOfRange(reader, "less", min, value);
        }
        if (value > max) {
            reader.setCursor(start);
            throw outOfRange(reader, "more", max, value);
        }
        return value;
    }

    /** "Long must not be less/more than bound, found value", pointing at the number. */
    private static CommandSyntaxException outOfRange(StringReader reader, String side, long bound, long value) {
        return new SimpleCommandExceptionType(new LiteralMessage(
            "Long must not be " + side + " than " + bound + ", found " + value)).createWithContext(reader);
    }
}
