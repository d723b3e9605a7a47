// Stand-in for Brigadier's ParseResults (the library can't be had here): only what this mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

/** The outcome of {@link CommandDispatcher#parse}: how far the input got, and why it stopped. */
public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(CommandContextBuilder<S> context, StringReader reader,
                 Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = Map.copyOf(exceptions);
    }

    /** The source and what was parsed. */
    public CommandContextBuilder<S> getContext() {
        return context;
    }

    /** The input, with the cursor where parsing stopped (at the end when all of it was read). */
    public StringReader getReader() {
        return reader;
    }

    /** For each node tried where parsing stopped, why it did not match. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
