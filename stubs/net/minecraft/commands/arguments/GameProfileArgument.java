// Stand-in for Minecraft's GameProfileArgument (the game can't be had here): only what this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A player by name (online, seen before, or else their offline-mode profile), or @s / @a. */
public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    /** ERROR_UNKNOWN_PLAYER */
    public static final SimpleCommandExceptionType f_94581_ = new SimpleCommandExceptionType(new LiteralMessage("Unknown player"));

    /** gameProfile */
    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    /** getGameProfiles */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).m_6474_(ctx.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // Only a bare @s or @a is read here, one letter after the @; the game reads its full
            // entity-selector syntax, including other letters and bracketed options.
            String selector = reader.canRead() ? String.valueOf(reader.read()) : "";
            return switch (selector) {
                case "s" -> source -> {
                    if (source.m_81373_() instanceof ServerPlayer p) return List.of(p.m_36316_());
                    throw f_94581_.create();
                };
                case "a" -> source -> {
                    List<GameProfile> all = new ArrayList<>();
                    for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) all.add(p.m_36316_());
                    // An @a with nobody online fails with the unknown-player error here; the
                    // game's selector reports that no player was found.
                    if (all.isEmpty()) throw f_94581_.create();
                    return all;
                };
                default -> {
                    reader.setCursor(start);
                    throw f_94581_.createWithContext(reader);
                }
            };
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            ServerPlayer online = source.m_81377_().m_6846_().m_11255_(name);
            if (online != null) return List.of(online.m_36316_());
            return List.of(source.m_81377_().m_129927_().m_10996_(name).orElseThrow(f_94581_::create));
        };
    }

    /** A parsed player argument, resolved against the source's server. */
    @FunctionalInterface
    public interface Result {
        /** getNames */
        Collection<GameProfile> m_6474_(CommandSourceStack source) throws CommandSyntaxException;
    }
}
