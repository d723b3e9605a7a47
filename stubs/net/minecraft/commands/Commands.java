// Stand-in for Minecraft's Commands (the game can't be had here): only what this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

/** The server's command tree and the running of a typed command. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /**
     * performPrefixedCommand: parses the command (a leading slash is dropped), lets Forge's CommandEvent
     * refuse it, runs it; a syntax error goes to the source in red. Returns the command's result, 0 on failure.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        CommandEvent event = new CommandEvent(parse);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            if (event.getException() != null) {
                source.m_81352_(Component.m_237113_(String.valueOf(event.getException().getMessage())));
            }
            return 0;
        }
        try {
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command exception: /{}", line, e);
            return 0;
        }
    }

    /** Where a command tree is registered. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
