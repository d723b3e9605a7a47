// Stand-in for Brigadier's CommandNode (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** One node of a command tree: a literal word or an argument, with the nodes that may follow it. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    /** The literal word, or the argument's name; the key among its parent's children. */
    public abstract String getName();

    /** Reads this node's part of the input at the cursor and records it in the context. */
    public abstract void parse(StringReader reader, CommandContextBuilder<S> context)
        throws CommandSyntaxException;

    /** What runs when the input ends at this node; null when the input may not end here. */
    public Command<S> getCommand() {
        return command;
    }

    /** Whether the source may see and use this node (its requires() predicate). */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /**
     * Adds a child. A child of the same name already here is merged with it instead: the new
     * command, if any, replaces the old one, and the new node's children are added to it.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing != null) {
            if (node.getCommand() != null) {
                existing.command = node.getCommand();
            }
            node.getChildren().forEach(existing::addChild);
            return;
        }
        children.put(node.getName(), node);
        if (node instanceof LiteralCommandNode<S> literal) {
            literals.put(literal.getName(), literal);
        } else if (node instanceof ArgumentCommandNode<S, ?> argument) {
            arguments.put(argument.getName(), argument);
        }
    }

    /**
     * The children worth trying at the cursor: the literal that matches the next word, if there
     * is one, else every argument child.
     */
    public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input) {
        if (!literals.isEmpty()) {
            String text = input.getString();
            int end = input.getCursor();
            while (end < text.length() && text.charAt(end) != ' ') {
                end++;
            }
            LiteralCommandNode<S> literal = literals.get(text.substring(input.getCursor(), end));
            if (literal != null) {
                return List.of(literal);
            }
        }
        return arguments.values();
    }
}
