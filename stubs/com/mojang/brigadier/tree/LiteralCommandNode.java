// Stand-in for Brigadier's LiteralCommandNode (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Predicate;

/** A node matched by one fixed word, e.g. "status". */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    /** Accepts the word only as a whole: it must be followed by a space or the end of the input. */
    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        String text = reader.getString();
        int end = reader.getCursor() + literal.length();
        if (!text.startsWith(literal, reader.getCursor())
                || (end < text.length() && text.charAt(end) != ' ')) {
            throw new SimpleCommandExceptionType(new LiteralMessage("Expected literal " + literal))
                .createWithContext(reader);
        }
        reader.setCursor(end);
        context.withNode();
    }
}
