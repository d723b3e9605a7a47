// Stand-in for Brigadier's IntegerArgumentType (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A whole number (int) within [min, max]. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    /** The value of the integer argument {@code name}. */
    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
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

    /** "Integer must not be less/more than bound, found value", pointing at the number. */
    private static CommandSyntaxException outOfRange(StringReader reader, String side, int bound, int value) {
        return new SimpleCommandExceptionType(new LiteralMessage(
            "Integer must not be " + side + " than " + bound + ", found " + value)).createWithContext(reader);
    }
}
