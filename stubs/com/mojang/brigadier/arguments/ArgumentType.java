// Stand-in for Brigadier's ArgumentType (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** How one kind of argument is read from the command line. */
public interface ArgumentType<T> {
    /** Reads the argument at the reader's cursor, leaving the cursor just after it. */
    T parse(StringReader reader) throws CommandSyntaxException;

    /** Completions for this argument; none unless the type offers some. */
    default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context,
                                                              SuggestionsBuilder builder) {
        return Suggestions.empty();
    }

    /** A few valid inputs; none unless the type gives some. */
    default Collection<String> getExamples() {
        return List.of();
    }
}
