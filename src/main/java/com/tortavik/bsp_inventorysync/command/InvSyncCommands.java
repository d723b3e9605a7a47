/*
 * Registers the /invsync admin command tree when the command event fires, and routes each
 * subcommand to the sync, give, editor or grave services. The player-targeted subcommands (save,
 * resync, dump, snapshots, restore, pin, unpin) and the sync part of status pass through nested
 * guards. withOnlinePlayer needs the player online with data not still loading, withProfile needs
 * exactly one named profile, and withService needs an active sync service. A guard that fails
 * early answers in red and returns 0. Work that gets through returns a future of reply lines, and
 * replyLater posts them back on the server thread once the future completes, whether it succeeded
 * or threw.
 */
package com.tortavik.bsp_inventorysync.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.editor.EditorActions;
import com.tortavik.bsp_inventorysync.give.Gifts;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The server-side /invsync admin commands. */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class InvSyncCommands {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private InvSyncCommands() {}

    /**
     * Forge calls this on the command registration event, which supplies both the dispatcher and
     * the build context that the item argument under give needs.
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher(), event.getBuildContext());
    }

    /**
     * Builds the whole tree as one literal rooted at invsync and registers it once, so every
     * branch shares the root's requires predicate.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // The grave admin commands hang off the same /invsync root.
        var root = Commands.m_82127_("invsync");
        // These nodes are attached before the root is registered, so they sit under the same root
        // and can only be reached by a source that passes the root's requires check below.
        GraveCommands.adminNodes().forEach(root::then);

        // The root predicate uses 2 and edit adds its own predicate with 3, so edit needs a source
        // that passes both. Brigadier rejects a count or version below 1 while parsing, before any
        // handler runs, and give without a count uses 1. dump's result is synchronous, so it is
        // wrapped in an already completed future. snapshots passes the current time in
        // milliseconds.
        dispatcher.register(root
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("status").executes(InvSyncCommands::status))
            .then(Commands.m_82127_("edit")
                .requires(s -> s.m_6761_(3))
                // A player name opens that player's inventory; optional trailing text is handed
                // to the editor as a search.
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .executes(ctx -> edit(ctx, null))
                    .then(Commands.m_82129_("search", StringArgumentType.greedyString())
                        .executes(ctx -> edit(ctx, StringArgumentType.getString(ctx, "search"))))))
            .then(Commands.m_82127_("give")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .then(Commands.m_82129_("item", ItemArgument.m_235279_(context))
                        .executes(ctx -> give(ctx, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                            .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count")))))))
            .then(Commands.m_82127_("reload").executes(InvSyncCommands::reload))
            // /invsync machine: see machine.MachineCommands.
            .then(com.tortavik.bsp_inventorysync.machine.MachineCommands.node())
            // /invsync save <player>: online players only.
            .then(Commands.m_82127_("save")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .executes(ctx -> withOnlinePlayer(ctx, AdminActions::save))))
            // /invsync resync <player>: online players only.
            .then(Commands.m_82127_("resync")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .executes(ctx -> withOnlinePlayer(ctx, AdminActions::resync))))
            // /invsync dump <player>: online players only.
            .then(Commands.m_82127_("dump")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .executes(ctx -> withOnlinePlayer(ctx,
                        (s, player) -> CompletableFuture.completedFuture(
                            AdminActions.dump(ctx.getSource().m_81377_(), player))))))
            // /invsync snapshots <player>: offline players work too.
            .then(Commands.m_82127_("snapshots")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .executes(ctx -> withProfile(ctx, (s, profile) ->
                        AdminActions.snapshots(s, profile.getId(), profile.getName(),
                            System.currentTimeMillis())))))
            // /invsync restore <player> <version>: online only.
            .then(Commands.m_82127_("restore")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .then(Commands.m_82129_("version", LongArgumentType.longArg(1))
                        .executes(ctx -> withOnlinePlayer(ctx, (s, player) ->
                            AdminActions.restore(s, ctx.getSource().m_81377_(), player,
                                LongArgumentType.getLong(ctx, "version")))))))
            // /invsync pin <player> <version>, /invsync unpin <player> <version>.
            .then(Commands.m_82127_("pin")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .then(Commands.m_82129_("version", LongArgumentType.longArg(1))
                        .executes(ctx -> withProfile(ctx, (s, profile) ->
                            AdminActions.pin(s, profile.getId(), profile.getName(),
                                LongArgumentType.getLong(ctx, "version"), true))))))
            .then(Commands.m_82127_("unpin")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .then(Commands.m_82129_("version", LongArgumentType.longArg(1))
                        .executes(ctx -> withProfile(ctx, (s, profile) ->
                            AdminActions.pin(s, profile.getId(), profile.getName(),
                                LongArgumentType.getLong(ctx, "version"), false))))))
        );
    }

    // ---- reply plumbing ----

    /** Sends each line to the source: white on success, red otherwise. */
    private static void reply(CommandSourceStack src, List<String> lines, boolean ok) {
        // An empty list sends nothing; each line is its own chat message with the same colour.
        for (String line : lines) {
            src.m_243053_(Component.m_237113_(line)
                .m_130940_(ok ? ChatFormatting.WHITE : ChatFormatting.RED));
        }
    }

    /** The async tail of every admin command: answers on the server thread once the future completes. */
    private static void replyLater(CommandSourceStack src, CompletableFuture<List<String>> lines) {
        // The server is taken now because the future may complete on another thread;
        // server.execute hands the reply back to the server thread before touching the source.
        net.minecraft.server.MinecraftServer server = src.m_81377_();
        // whenComplete sees both outcomes: an exception becomes a single red "failed:" line with
        // its message, otherwise every result line is sent white.
        lines.whenComplete((result, error) -> server.execute(() -> {
            if (error != null) reply(src, List.of("failed: " + error.getMessage()), false);
            else reply(src, result, true);
        }));
    }

    /** Service-guarded: off when storage.mode is not mysql or the service could not start. */
    private static int withService(CommandContext<CommandSourceStack> ctx,
                                   Function<SyncService, CompletableFuture<List<String>>> action) {
        // A null here is the off state; the action is never applied then, so no future is started
        // and nothing is queued.
        SyncService s = Sync.active();
        if (s == null) {
            reply(ctx.getSource(), List.of("inventory sync is off on this server: storage.mode is not "
                + "\"mysql\", or it could not start (see the server log)"), false);
            return 0;
        }
        replyLater(ctx.getSource(), action.apply(s));
        // 1 only means the work was started; its real outcome, success or not, arrives later
        // through replyLater.
        return 1;
    }

    /** Requires exactly one named player; offline players are fine. */
    private static int withProfile(CommandContext<CommandSourceStack> ctx,
                                   BiFunction<SyncService, com.mojang.authlib.GameProfile,
                                       CompletableFuture<List<String>>> action)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Collection<com.mojang.authlib.GameProfile> profiles =
            GameProfileArgument.m_94590_(ctx, "player");
        // Any number of matched profiles other than one is refused here instead of acting on the
        // first.
        if (profiles.size() != 1) {
            reply(ctx.getSource(), List.of("name one player"), false);
            return 0;
        }
        com.mojang.authlib.GameProfile profile = profiles.iterator().next();
        // The chosen profile is captured in the lambda, and withService still decides whether the
        // action runs at all.
        return withService(ctx, s -> action.apply(s, profile));
    }

    /** For commands that need the player online here with their data fully loaded. */
    private static int withOnlinePlayer(CommandContext<CommandSourceStack> ctx,
                                        BiFunction<SyncService, ServerPlayer,
                                            CompletableFuture<List<String>>> action)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The online check runs inside the withService action, so it happens only after the
        // profile and service checks pass. Its refusals are returned as completed futures, not
        // exceptions, so they reach the source through replyLater as ordinary white lines.
        return withProfile(ctx, (s, profile) -> {
            // The player is looked up by profile UUID among players connected to this server, so a
            // player online elsewhere counts as offline here.
            ServerPlayer observed = ctx.getSource().m_81377_().m_6846_()
                .m_11259_(profile.getId());
            if (observed == null) {
                return CompletableFuture.completedFuture(List.of(
                    profile.getName() + " is not online here"));
            }
            // Refuse while the player's data is still being loaded.
            if (SyncService.isSyncing(observed.m_20148_())) {
                return CompletableFuture.completedFuture(List.of(
                    profile.getName() + "'s data is still arriving; try again in a moment"));
            }
            return action.apply(s, observed);
        });
    }

    // ---- give ----

    private static int give(CommandContext<CommandSourceStack> ctx, int count)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        Collection<com.mojang.authlib.GameProfile> profiles =
            GameProfileArgument.m_94590_(ctx, "player");
        // The stack is always built with a count of 1; the requested count travels beside it to
        // Gifts.refusal and to the service.
        ItemStack item = ItemArgument.m_120963_(ctx, "item").m_120980_(1, false);
        String itemName = item.m_41786_().getString();
        // the shared giveaway refusals (see give.Gifts)
        String refused = Gifts.refusal(item, count);
        // The refusal is checked once before any profile is handled, so a refused item gives one
        // red line and 0 however many players were named.
        if (refused != null) {
            reply(src, List.of(refused), false);
            return 0;
        }
        String by = src.m_81368_();
        GiveService service = GiveService.get(src.m_81377_());
        // Unlike the other player commands, give takes any number of profiles and does not consult
        // Sync.active; each profile gets its own future and its own reply line.
        for (com.mojang.authlib.GameProfile profile : profiles) {
            CompletableFuture<List<String>> line = service
                // see give.GiveService: reports how many were handed over, how many wait and
                // how many could not be stored
                .give(profile.getId(), profile.getName(), item, count, by)
                .thenApply(r -> {
                    String what = count + " " + itemName;
                    String text;
                    // For example, a count of 5 with handed 3, waiting 2 and failed 0 gives "5
                    // <item> for <player>: 3 went straight in; 2 are <where>." A plain "Gave" line
                    // appears only when nothing is waiting and nothing failed.
                    if (r.waiting() == 0 && r.failed() == 0) {
                        text = "Gave " + what + " to " + profile.getName() + ".";
                    } else {
                        List<String> parts = new ArrayList<>();
                        if (r.handed() > 0) parts.add(r.handed() + " went straight in");
                        if (r.waiting() > 0) parts.add(r.waiting() + " "
                            + (r.waiting() == 1 ? "is " : "are ") + r.where());
                        if (r.failed() > 0) parts.add(r.failed() + " could not be stored "
                            + "(the database did not answer): give "
                            + (r.failed() == 1 ? "it" : "those") + " again");
                        text = what + " for " + profile.getName() + ": "
                            + String.join("; ", parts) + ".";
                    }
                    // the log entry names the same outcome the giver saw
                    if (r.failed() > 0) {
                        BSPInventorySync.LOGGER.warn("BSP-InventorySync: {} gave {} to {}: "
                            + "{} handed over, {} waiting, {} NOT stored", by, what, profile.getName(),
                            r.handed(), r.waiting(), r.failed());
                    } else {
                        BSPInventorySync.LOGGER.info("BSP-InventorySync: {} gave {} to {}: {} handed "
                            + "over, {} {}", by, what, profile.getName(), r.handed(), r.waiting(),
                            r.waiting() == 0 ? "waiting" : r.where());
                    }
                    return List.of(text);
                });
            replyLater(src, line);
        }
        // Returns the number of profiles handled, and that many replies follow asynchronously.
        return profiles.size();
    }

    // ---- edit ----

    private static int edit(CommandContext<CommandSourceStack> ctx, String word)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer admin = ctx.getSource().m_81375_();
        Collection<com.mojang.authlib.GameProfile> profiles =
            GameProfileArgument.m_94590_(ctx, "player");
        // The same one-player rule as withProfile, repeated because edit does not go through the
        // service guards.
        if (profiles.size() != 1) {
            reply(ctx.getSource(), List.of("name one player"), false);
            return 0;
        }
        com.mojang.authlib.GameProfile profile = profiles.iterator().next();
        ServerPlayer target = ctx.getSource().m_81377_().m_6846_().m_11259_(profile.getId());

        // The offline path skips withService: Sync.active() is passed through even when null and
        // openOffline decides. The command returns 1 at once, and only a non-null error string is
        // sent later, in red, on the server thread; success sends nothing.
        if (target == null) {
            // Offline players are opened through the sync service; a refusal arrives later.
            EditorActions.openOffline(admin, profile.getId(), profile.getName(), word,
                    com.tortavik.bsp_inventorysync.sync.Sync.active())
                .thenAccept(error -> ctx.getSource().m_81377_().execute(() -> {
                    if (error != null) reply(ctx.getSource(), List.of(error), false);
                }));
            return 1;
        }

        // The online path is synchronous: a non-null string is the refusal text, and null means
        // the editor opened.
        String refused = EditorActions.open(admin, target, word);
        if (refused != null) {
            reply(ctx.getSource(), List.of(refused), false);
            return 0;
        }
        return 1;
    }

    // ---- reload / status ----

    /** Reloads the inventory sync and restarts the grave service, reporting both results. */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        // The sync reload and the grave restart run one after the other regardless of each other's
        // result, and both returned strings are sent white as one reply.
        String invSync = Sync.reload(server);
        String graves = GraveService.restart(server);
        reply(ctx.getSource(), List.of(invSync, graves), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Grave status is always sent first, whether or not inventory sync is running.
        GraveService g = GraveService.active();
        reply(ctx.getSource(), List.of(g == null ? "graves are off on this server" : g.status()), true);
        // The sync check is done here too so status can return 0 after the grave line; otherwise
        // withService starts AdminActions.status and its lines follow later.
        if (Sync.active() == null) {
            reply(ctx.getSource(), List.of("inventory sync is off on this server: storage.mode is not "
                + "\"mysql\", or it could not start (see the server log)"), false);
            return 0;
        }
        return withService(ctx, AdminActions::status);
    }

}
