// Stand-in for Brigadier's Command (the library can't be had here): only what this mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node runs once the whole input has been parsed. */
@FunctionalInterface
public interface Command<S> {
    /** Runs the command; the returned number is the command's result. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
