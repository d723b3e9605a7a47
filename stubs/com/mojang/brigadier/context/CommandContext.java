// Stand-in for Brigadier's CommandContext (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.context;

import java.util.Map;

/** A fully parsed command as its command sees it: who ran it and the argument values. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    /** Who ran the command. */
    public S getSource() {
        return source;
    }

    /**
     * The value parsed for the argument node {@code name}; fails when there is no such argument
     * or its value is not a {@code clazz}.
     */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No argument named '" + name + "' in this command");
        }
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a "
                + value.getClass().getSimpleName() + ", not a " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}
