/*
 * Registers /grave for players (a list, plus recover with tab completion of the player's own
 * graves) and builds the operator trees for /graves and the other /grave subcommands. adminNodes
 * only builds those trees; onRegister does not register them. Each executor first looks up the
 * active GraveService. If graves are off, it sends an error and returns 0. Otherwise it starts an
 * asynchronous GraveActions call and returns 1 at once. The lines and refusal helpers later post
 * the result back on the server thread. Admin forms use one so that each profile argument names
 * exactly one player.
 */
package com.tortavik.bsp_inventorysync.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_inventorysync.grave.GraveActions;
import com.tortavik.bsp_inventorysync.grave.GraveService;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /grave}, operator commands included. Answers arrive
 * asynchronously and are shown on the server thread.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class GraveCommands {
    private GraveCommands() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // A bare /grave lists the caller's graves, and /grave recover <id> takes a single-word id
        // whose suggestions come from suggestOwn.
        event.getDispatcher().register(Commands.m_82127_("grave")
                .executes(GraveCommands::list)
                .then(Commands.m_82127_("recover")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                .suggests((ctx, builder) ->
                suggestOwn(ctx.getSource(), builder))
                .executes(ctx -> recover(ctx, StringArgumentType.getString(ctx, "id"))))))
        ;
    }

    /** {@code /graves ...} and {@code /grave ...} admin forms. */
    static List<LiteralArgumentBuilder<CommandSourceStack>> adminNodes() {
        // Every player argument is a GameProfileArgument and every id is a single word; give also
        // takes a third "to" profile that receives the grave.
        return List.of(
                Commands.m_82127_("graves")
                        .then(Commands.m_82129_("player",
                                GameProfileArgument.m_94584_())
                                .executes(GraveCommands::adminList)),
                Commands.m_82127_("grave")
                        .then(Commands.m_82127_("open")
                                .then(Commands.m_82129_("player",
                                        GameProfileArgument.m_94584_())
                                        .then(Commands.m_82129_("id",
                                                StringArgumentType.word())
                                                .executes(GraveCommands::adminOpen))))
                        .then(Commands.m_82127_("give")
                                .then(Commands.m_82129_("player",
                                        GameProfileArgument.m_94584_())
                                        .then(Commands.m_82129_("id",
                                                StringArgumentType.word())
                                                .then(Commands.m_82129_("to",
                                                        GameProfileArgument.m_94584_())
                                                        .executes(GraveCommands::adminGive)))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("player",
                                        GameProfileArgument.m_94584_())
                                        .then(Commands.m_82129_("id",
                                                StringArgumentType.word())
                                                .executes(GraveCommands::adminRemove))))
                        .then(Commands.m_82127_("return")
                                .then(Commands.m_82129_("player",
                                        GameProfileArgument.m_94584_())
                                        .then(Commands.m_82129_("id",
                                                StringArgumentType.word())
                                                .executes(GraveCommands::adminReturn))))
        );
    }

    /**
     * A null return means graves are off. The failure message has already been sent by then, so
     * callers only need to return 0.
     */
    private static GraveService service(CommandSourceStack source) {
        GraveService s = GraveService.active();
        if (s == null) {
            source.m_81352_(Component.m_237113_(
                    "Graves are off on this server."));
        }
        return s;
    }

    /** Deliver a command's answer lines on the server thread. */
    private static void lines(CommandSourceStack source,
                              CompletableFuture<List<String>> f) {
        // The server is captured up front because the future may complete on a store thread;
        // execute moves the messages back onto the server thread.
        MinecraftServer server = source.m_81377_();
        f.whenComplete((lines, error) -> server.execute(() -> {
            if (error != null) {
                source.m_81352_(Component.m_237113_(
                        "Graves cannot be reached right now: " + error.getMessage()));
                return;
            }
            // Each line is sent as a separate message.
            lines.forEach(l -> source.m_243053_(Component.m_237113_(l)));
        }));
    }

    /** Show the refusal, if there is one, in gold on the server thread. */
    private static void refusal(CommandSourceStack source,
                              CompletableFuture<String> f) {
        // A null reason means the action went through and nothing is shown; a non-null reason is
        // shown in gold, and a store error is shown as a failure.
        MinecraftServer server = source.m_81377_();
        f.whenComplete((why, error) -> server.execute(() -> {
            if (error != null) {
                source.m_81352_(Component.m_237113_(
                        "Graves cannot be reached right now: " + error.getMessage()));
            } else if (why != null) {
                source.m_243053_(Component.m_237113_(why)
                        .m_130940_(ChatFormatting.GOLD));
            }
        }));
    }

    private static int list(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // The caller is resolved before the service check, and the method returns 1 before any
        // grave data has arrived.
        ServerPlayer p = ctx.getSource().m_81375_();
        GraveService s = service(ctx.getSource());
        if (s == null) {
            return 0;
        }
        MinecraftServer server = ctx.getSource().m_81377_();
        com.tortavik.bsp_inventorysync.grave.GraveActions
                .list(s, p.m_20148_(), System.currentTimeMillis())
                .whenComplete((lines, error) -> server.execute(() -> {
                    // Unlike the lines helper, this error reply leaves out the exception message.
                    if (error != null) {
                        ctx.getSource().m_81352_(Component.m_237113_(
                                "Graves cannot be reached right now."));
                    } else {
                        lines.forEach(l -> ctx.getSource()
                                .m_243053_(l));
                    }
                }));
        return 1;
    }

    private static int recover(CommandContext<CommandSourceStack> ctx, String id)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        GraveService s = service(ctx.getSource());
        if (s == null) {
            return 0;
        }
        // recover answers only through refusal, so a successful recovery prints nothing here.
        refusal(ctx.getSource(), GraveActions.recover(s, p, id, System.currentTimeMillis()));
        return 1;
    }

    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions>
            suggestOwn(CommandSourceStack source,
                       com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        // With no active service, or when a non-player source asks, there are no suggestions.
        // Archived and empty graves are filtered out, and their short ids are offered.
        var s = GraveService.active();
        if (s == null || !(source.m_81373_() instanceof ServerPlayer p)) {
            return builder.buildFuture();
        }
        return s.graves(p.m_20148_())
                .thenCompose(all -> net.minecraft.commands.SharedSuggestionProvider.m_82970_(
                all.stream().filter(g -> !g.archived() && !g.empty())
                        .map(com.tortavik.bsp_inventorysync.storage.Grave::shortId)
                        .toList(),
                builder))
                .exceptionally(e -> builder.build());
    }

    private static com.mojang.authlib.GameProfile one(
            CommandContext<CommandSourceStack> ctx, String arg)
            throws CommandSyntaxException {
        // A profile argument can resolve to several profiles or to none; anything other than
        // exactly one fails with "name one player", for example a selector that matches three
        // players.
        var profiles = net.minecraft.commands.arguments.GameProfileArgument
                .m_94590_(ctx, arg);
        if (profiles.size() != 1) {
            throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(
                    Component.m_237113_("name one player")).create();
        }
        return profiles.iterator().next();
    }

    private static int adminList(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // The profile is checked before the service, so a bad name is reported even when graves
        // are off.
        var owner = one(ctx, "player");
        GraveService s = service(ctx.getSource());
        if (s == null) {
            return 0;
        }
        lines(ctx.getSource(), com.tortavik.bsp_inventorysync.grave.GraveActions
                .adminList(s, owner.getId(), owner.getName(), System.currentTimeMillis()));
        return 1;
    }

    private static int adminReturn(CommandContext<CommandSourceStack> ctx)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var owner = one(ctx, "player");
        GraveService s = service(ctx.getSource());
        if (s == null) {
            return 0;
        }
        // The source's m_81368_() value is passed on as by, the acting party for the return.
        String by = ctx.getSource().m_81368_();
        // The return result is reduced to its single message so that it fits the lines helper.
        lines(ctx.getSource(), com.tortavik.bsp_inventorysync.grave.GraveActions
                .returnGrave(s, owner.getId(), owner.getName(),
                        StringArgumentType.getString(ctx, "id"), by)
                .thenApply(r -> List.of(r.message())));
        return 1;
    }

    private static int adminOpen(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // The admin is resolved from the source first, because the grave is opened for that
        // player.
        ServerPlayer admin = ctx.getSource().m_81375_();
        var owner = one(ctx, "player");
        GraveService s = service(ctx.getSource());
        if (s == null) {
            return 0;
        }
        refusal(ctx.getSource(), GraveActions
                .adminOpen(s, admin, owner.getId(), owner.getName(),
                        StringArgumentType.getString(ctx, "id")));
        return 1;
    }

    private static int adminGive(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var owner = one(ctx, "player");
        var to = one(ctx, "to");
        GraveService s = service(ctx.getSource());
        if (s == null) {
            return 0;
        }
        // Two profiles are needed, the grave's owner and the recipient, and the server is passed
        // along with the source's m_81368_() value.
        lines(ctx.getSource(), GraveActions.adminGive(s, ctx.getSource().m_81377_(),
                owner.getId(), owner.getName(), StringArgumentType.getString(ctx, "id"),
                to.getId(), to.getName(), ctx.getSource().m_81368_()));
        return 1;
    }

    private static int adminRemove(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        var owner = one(ctx, "player");
        GraveService s = service(ctx.getSource());
        if (s == null) {
            return 0;
        }
        // Removal takes the same owner and id as give, minus the recipient, and it also passes the
        // source's m_81368_() value.
        lines(ctx.getSource(), GraveActions.adminRemove(s, ctx.getSource().m_81377_(),
                owner.getId(), owner.getName(), StringArgumentType.getString(ctx, "id"),
                ctx.getSource().m_81368_()));
        return 1;
    }
}
