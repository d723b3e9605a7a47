/*
 * Builds the "machine" command tree for the Compact Machine stack the player holds. It can report
 * that machine's home server, set it, or clear it. Each Brigadier handler looks up the executing
 * player and calls a public method that returns the reply text, then sends that text back in
 * white. The public methods can also be called directly, and one setHome overload takes the sync
 * service explicitly. Setting and clearing both log who made the change and the old home.
 */
package com.tortavik.bsp_inventorysync.machine;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.compat.CompactMachines;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class MachineCommands {

    private MachineCommands() {}

    /**
     * A bare "machine" shows the held machine's home, "machine home <server>" sets it, and
     * "machine clear" removes the mark. StringArgumentType.word() limits the server id to one
     * token with no spaces.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("machine")
                .executes(MachineCommands::show)
                .then(Commands.m_82127_("home")
                        .then(Commands.m_82129_("server", StringArgumentType.word())
                                .executes(MachineCommands::setHome)))
                .then(Commands.m_82127_("clear")
                        .executes(MachineCommands::clear));
    }

    /** A line telling where the held machine's room is, if it is a bound machine. */
    public static String describe(ItemStack stack) {
        // The checks go from broadest to narrowest: not a machine, then a machine with no room,
        // then a bound machine with or without a home mark. An unbound machine works anywhere, so
        // no home is mentioned for it.
        if (!CompactMachines.isMachine(stack))
            return "Hold a Compact Machine in your main hand.";
        if (!CompactMachines.isBound(stack))
            return "This machine has no room yet: it works on any server.";
        return CompactMachines.home(stack)
                .map(h -> "This machine's room is on " + h + ".")
                .orElse("This machine has no home mark: it counts as this server's"
                        + " until a server saves it.");
    }

    /** Sets the home of the held machine; who did it, the holder and both homes are logged. */
    public static String setHome(ServerPlayer player, String server, String by) {
        // Uses whichever sync service is active now. That may be null when the sync is off, which
        // only skips the id check below.
        return setHome(player, server, by, Sync.active());
    }

    /**
     * The home is written before the id is checked, so an unknown or misspelt id is still stored
     * and only produces a warning.
     */
    public static String setHome(ServerPlayer player, String server, String by,
                          @Nullable SyncService sync) {
        ItemStack stack = player.m_21205_();
        // Anything that is not a machine falls through to describe, which returns the "hold a
        // machine" line. An unbound machine is refused because it has no room to point at.
        if (!CompactMachines.isBound(stack))
            return CompactMachines.isMachine(stack)
                    ? "This machine has no room yet: there is no home to set."
                    : describe(stack);
        // Read before the write so the log and the reply can show the old value, with "(none)"
        // when there was no mark.
        String before = CompactMachines.home(stack).orElse("(none)");
        CompactMachines.setHome(stack, server);
        BSPInventorySync.LOGGER.info(
                "BSP-InventorySync: {} set the home of a Compact Machine held by {} "
                        + "from {} to {}",
                by, player.m_36316_().getName(), before, server);
        String reply = "This machine's room is now on " + server + " (was " + before + ").";
        // The id is checked against the known servers: a misspelt home would make
        // the machine refused on every server.
        if (sync == null)
            return reply + " The sync is off here, so the id was not checked.";
        // An id that fails the check still gets the confirmation line, followed by the warning.
        if (!sync.isKnownServer(server))
            return reply + " Warning: " + server + " is not this server and not in "
                    + "sync.networkServers. If it is misspelt, the machine will be "
                    + "refused on every server until its home is set again.";
        return reply;
    }

    /**
     * Unlike setHome, this accepts an unbound machine. A false result from clearHome means there
     * was no mark, and in that case nothing is logged.
     */
    public static String clear(ServerPlayer player, String by) {
        ItemStack stack = player.m_21205_();
        if (!CompactMachines.isMachine(stack))
            return describe(stack);
        String before = CompactMachines.home(stack).orElse("");
        if (!CompactMachines.clearHome(stack))
            return "This machine has no home mark to clear.";
        BSPInventorySync.LOGGER.info(
                "BSP-InventorySync: {} cleared the home ({}) of a Compact Machine held by {}",
                by, before, player.m_36316_().getName());
        // localServer returns an empty string when no sync is active and no test id is set, and
        // then the id is left out of the reply.
        String here = MachineGuard.localServer();
        return "Home mark cleared (was " + before + "). It now counts as this server's"
                + (here.isEmpty() ? "" : " (" + here + ")") + ": the next save here marks it so,"
                + " and placed here it opens this server's room at its position, not the one"
                + " on " + before + ".";
    }

    /**
     * Getting the player may throw CommandSyntaxException, which Brigadier reports to the source.
     * The handler returns 1 whatever the reply text says, including refusals.
     */
    private static int show(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        reply(ctx, describe(player.m_21205_()));
        return 1;
    }

    private static int setHome(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // The source's name is passed as "by", so it becomes the actor named in the log line.
        reply(ctx, setHome(player, StringArgumentType.getString(ctx, "server"),
                ctx.getSource().m_81368_()));
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        reply(ctx, clear(player, ctx.getSource().m_81368_()));
        return 1;
    }

    /**
     * Every reply is plain white text sent back to the command source.
     */
    private static void reply(CommandContext<CommandSourceStack> ctx, String line) {
        ctx.getSource().m_243053_(
                Component.m_237113_(line).m_130940_(ChatFormatting.WHITE));
    }
}
