// Stand-in for Brigadier's CommandContextBuilder (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The command as parsed so far: the source, the argument values read and the command of the
 * deepest node reached. The dispatcher fills it in and turns it into a {@link CommandContext}.
 */
public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private Command<S> command;
    private int nodes;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    /** Who is running the command. */
    public S getSource() {
        return source;
    }

    /** Records the value read for an argument node. */
    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    /** Notes that one more node of the input was matched. */
    public CommandContextBuilder<S> withNode() {
        nodes++;
        return this;
    }

    /** Sets the command of the last node matched (null when that node does not run anything). */
    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** Whether any node past the root was matched. */
    public boolean hasNodes() {
        return nodes > 0;
    }

    /** An independent copy, so one branch of the parse does not leak into another. */
    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.command = command;
        copy.nodes = nodes;
        return copy;
    }

    public CommandContext<S> build() {
        return new CommandContext<>(source, arguments);
    }
}
