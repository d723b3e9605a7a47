/*
 * Registers an /apitest command tree for permission level 2, in which each branch makes one
 * InventorySyncApi call for a player named by a single word, and two listeners that log every
 * InventorySavedEvent and InventoryRestoredEvent. Most branches turn the name into an offline-mode
 * id with id(ctx), so they can address players who are on no server. Transfer, cancel and save
 * instead look the player up with online(ctx), which throws when the name is not on this server.
 * Calls that return a CompletableFuture go to answer, which returns 1 at once and prints the
 * result, or the failure, to the command source once the future completes. NOTES is shared by the
 * note command and NoteModule, and the module reaches the sync only after /apitest module passes a
 * new instance to InventorySyncApi.registerModule.
 */
package apitest;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import com.tortavik.bsp_inventorysync.api.DataModule;
import com.tortavik.bsp_inventorysync.api.Edit;
import com.tortavik.bsp_inventorysync.api.EditResult;
import com.tortavik.bsp_inventorysync.api.GraveInfo;
import com.tortavik.bsp_inventorysync.api.GraveReturn;
import com.tortavik.bsp_inventorysync.api.InventorySyncApi;
import com.tortavik.bsp_inventorysync.api.ItemArea;
import com.tortavik.bsp_inventorysync.api.ItemSlot;
import com.tortavik.bsp_inventorysync.api.PlayerItems;
import com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent;
import com.tortavik.bsp_inventorysync.api.event.InventorySavedEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Another mod, installed next to the inventory sync (tests only): it reaches the sync through
 * {@link InventorySyncApi} and its events alone. {@code /apitest ...} runs one call and prints the answer; its
 * listeners log every InventorySavedEvent and InventoryRestoredEvent. It does nothing until a command asks.
 */
@Mod(ApiTestMod.MODID)
public final class ApiTestMod {
    public static final String MODID = "apitest";
    private static final Logger LOGGER = LogUtils.getLogger();

    /** This mod's own per-player state: a note, carried between servers by its data module once registered. */
    static final Map<UUID, String> NOTES = new ConcurrentHashMap<>();

    public ApiTestMod() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    /** Saves and loads each player's note under the module id "apitest". */
    static final class NoteModule implements DataModule {
        @Override
        public String id() {
            return MODID;
        }

        @Override
        public void save(ServerPlayer player, CompoundTag out) {
            // Writes the key only when a note exists, so a player without a note leaves out
            // untouched and load later reads the missing key as "no note".
            String note = NOTES.get(player.m_20148_());
            if (note != null) out.m_128359_("note", note);
        }

        @Override
        public void load(ServerPlayer player, CompoundTag in) {
            // A tag without "note" removes any note held for this player, so loading replaces the
            // local entry instead of keeping a stale note beside data from another server.
            if (in.m_128441_("note")) NOTES.put(player.m_20148_(), in.m_128461_("note"));
            else NOTES.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public void onSaved(InventorySavedEvent e) {
        // ApiTest matches this exact text, for example "InventorySavedEvent alice <uuid>: cause
        // LOGOUT, v2,", so any change to the wording or field order breaks those checks.
        LOGGER.info("apitest: InventorySavedEvent {} {}: cause {}, v{}, {} bytes, on {}", e.getPlayerName(),
                e.getPlayer(), e.getCause(), e.getVersion(), e.getBytes(), e.getServerId());
    }

    @SubscribeEvent
    public void onRestored(InventoryRestoredEvent e) {
        // The source server is quoted so that an empty one shows as "" in the log; ApiTest expects
        // v0 from "" on a first join.
        LOGGER.info("apitest: InventoryRestoredEvent {}: v{} from \"{}\", fallback {}, failed modules {}, totems kept {}",
                e.getEntity().m_36316_().getName(), e.getVersion(), e.getSourceServer(), e.isFallback(),
                e.getFailedModules(), e.getTotemsKept());
    }

    @SubscribeEvent
    public void onCommands(RegisterCommandsEvent event) {
        // The permission check covers the whole tree. Player branches share the name() argument,
        // which is a single word, so names cannot contain spaces.
        event.getDispatcher().register(Commands.m_82127_("apitest")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("module").executes(ctx -> {
                    // Each run passes a new NoteModule instance, and ApiTest runs it on every
                    // server that must carry the note.
                    InventorySyncApi.registerModule(new NoteModule());
                    return say(ctx, "module " + MODID + " registered");
                }))
                .then(Commands.m_82127_("note").then(name()
                        .executes(ctx -> say(ctx, name(ctx) + "'s note: " + NOTES.getOrDefault(id(ctx), "none")))
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes(ctx -> {
                            // The greedy string takes the rest of the command, spaces included, so
                            // "note alice kept on hub" stores "kept on hub" for alice.
                            NOTES.put(id(ctx), StringArgumentType.getString(ctx, "text"));
                            return say(ctx, name(ctx) + "'s note is now " + NOTES.get(id(ctx)));
                        }))))
                .then(Commands.m_82127_("exclude").then(Commands.m_82129_("item", ItemArgument.m_235279_(event.getBuildContext()))
                        .executes(ctx -> {
                            // Only the parsed Item is captured by the predicate handed to
                            // excludeItems, not the command context, and the API keeps that
                            // predicate after the command ends.
                            Item item = ItemArgument.m_120963_(ctx, "item").m_120979_();
                            InventorySyncApi.excludeItems(s -> s.m_150930_(item));
                            // The reply uses the item's display name, so minecraft:stick prints
                            // "Stick excluded", which is the text ApiTest waits for.
                            return say(ctx, new ItemStack(item).m_41786_().getString() + " excluded");
                        })))
                .then(Commands.m_82127_("enabled").executes(ctx -> say(ctx, "isEnabled " + InventorySyncApi.isEnabled())))
                .then(Commands.m_82127_("syncing").then(name().executes(ctx ->
                        say(ctx, "isSyncing " + name(ctx) + " " + InventorySyncApi.isSyncing(id(ctx))))))
                .then(Commands.m_82127_("transfer").then(name().then(Commands.m_82129_("server", StringArgumentType.word())
                        .executes(ctx -> say(ctx, "beginTransfer " + name(ctx) + " " + InventorySyncApi.beginTransfer(
                                online(ctx), StringArgumentType.getString(ctx, "server")))))))
                .then(Commands.m_82127_("cancel").then(name().executes(ctx ->
                        say(ctx, "cancelTransfer " + name(ctx) + " " + InventorySyncApi.cancelTransfer(online(ctx))))))
                .then(Commands.m_82127_("save").then(name().executes(ctx ->
                        answer(ctx, "saveNow", InventorySyncApi.saveNow(online(ctx)), v -> say(ctx, "saveNow " + name(ctx) + " v" + v)))))
                .then(Commands.m_82127_("read").then(name().executes(ApiTestMod::read)))
                .then(Commands.m_82127_("add").then(name().then(Commands.m_82129_("version", LongArgumentType.longArg())
                        .then(Commands.m_82129_("area", StringArgumentType.word())
                        .then(Commands.m_82129_("item", ItemArgument.m_235279_(event.getBuildContext()))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer()).executes(ctx -> edit(ctx, Edit.add(
                                StringArgumentType.getString(ctx, "area"), stack(ctx))))))))))
                .then(Commands.m_82127_("remove").then(name().then(Commands.m_82129_("version", LongArgumentType.longArg())
                        .then(Commands.m_82129_("area", StringArgumentType.word())
                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("item", ItemArgument.m_235279_(event.getBuildContext()))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer()).executes(ctx -> edit(ctx, Edit.remove(
                                StringArgumentType.getString(ctx, "area"), IntegerArgumentType.getInteger(ctx, "slot"),
                                stack(ctx), IntegerArgumentType.getInteger(ctx, "count")))))))))))
                .then(Commands.m_82127_("graves").then(name().executes(ApiTestMod::graves)))
                .then(Commands.m_82127_("grave").then(name().then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ApiTestMod::graveItems))))
                .then(Commands.m_82127_("return").then(name().then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ApiTestMod::returnGrave)))));
    }

    /**
     * Reads by the offline id, so players on no server can be read as well. The summary lists each
     * area as id(size), for example inventory(36), and then every filled slot through slots.
     */
    private static int read(CommandContext<CommandSourceStack> ctx) {
        return answer(ctx, "read", InventorySyncApi.read(id(ctx)), found -> {
            // An empty Optional means the API holds nothing for this id, as ApiTest shows for bob,
            // who never played; the method prints "nothing" and stops.
            if (found.isEmpty()) {
                say(ctx, "read " + name(ctx) + ": nothing");
                return;
            }
            PlayerItems p = found.get();
            say(ctx, "read " + name(ctx) + ": online " + p.online() + ", server \"" + p.serverId() + "\", live " + p.live()
                    + ", v" + p.version() + ", saved at " + p.savedAt() + ", areas "
                    + p.areas().stream().map(a -> a.id() + "(" + a.size() + ")").collect(Collectors.joining(" ")));
            slots(ctx, p.areas());
        });
    }

    /**
     * The version typed in the command is passed as the one the caller last read, and "apitest" is
     * passed as the source. Every EditResult field is printed in a fixed order, for example "OK,
     * ok true, v2, pinned v1", because ApiTest compares the whole line.
     */
    private static int edit(CommandContext<CommandSourceStack> ctx, Edit change) {
        return answer(ctx, "edit", InventorySyncApi.edit(id(ctx), LongArgumentType.getLong(ctx, "version"), change, "apitest"),
                (EditResult r) -> say(ctx, "edit " + name(ctx) + ": " + r.outcome() + ", ok " + r.ok() + ", v" + r.version()
                        + ", pinned v" + r.pinnedVersion() + ", on \"" + r.serverId() + "\": " + r.message()));
    }

    /**
     * Prints the number of graves first, so a player with none gets a single line reading 0.
     */
    private static int graves(CommandContext<CommandSourceStack> ctx) {
        return answer(ctx, "graves", InventorySyncApi.graves(id(ctx)), (List<GraveInfo> all) -> {
            say(ctx, "graves " + name(ctx) + ": " + all.size());
            for (GraveInfo g : all) {
                // ApiTest cuts the short id out from between "grave " and " on", so the id must
                // stay right after "grave " and be followed by " on ".
                say(ctx, "  grave " + g.shortId() + " on " + g.serverId() + " in " + g.dimension() + " at " + g.x() + " "
                        + g.y() + " " + g.z() + ", placed " + g.placed() + ", archived " + g.archived() + ", "
                        + g.stacks() + " stacks, " + g.xp() + " xp, recoverable " + g.recoverable()
                        + ", returnable " + g.returnable());
            }
        });
    }

    private static int graveItems(CommandContext<CommandSourceStack> ctx) {
        // This local id is the grave's short id from the command; id(ctx) in the next line still
        // calls the method and yields the player's id.
        String id = StringArgumentType.getString(ctx, "id");
        return answer(ctx, "graveItems", InventorySyncApi.graveItems(id(ctx), id), found -> {
            if (found.isEmpty()) {
                say(ctx, "graveItems " + name(ctx) + " " + id + ": nothing");
                return;
            }
            // Only the grave's xp and its filled slots are printed; a grave id that is unknown, or
            // that belongs to another player, lands in the empty branch above.
            say(ctx, "graveItems " + name(ctx) + " " + id + ": " + found.get().xp() + " xp");
            slots(ctx, found.get().areas());
        });
    }

    /**
     * Like edit, passes "apitest" as the source. Outcomes such as REFUSED, NOT_FOUND, QUEUED and
     * OK all come back as a completed GraveReturn and print through the same line.
     */
    private static int returnGrave(CommandContext<CommandSourceStack> ctx) {
        return answer(ctx, "returnGrave", InventorySyncApi.returnGrave(id(ctx), StringArgumentType.getString(ctx, "id"),
                "apitest"), (GraveReturn r) -> say(ctx, "returnGrave " + name(ctx) + ": " + r.outcome() + ", ok " + r.ok()
                + ", returned " + r.returned() + ", left " + r.left() + ", " + r.xp() + " xp, on \"" + r.serverId() + "\": "
                + r.message()));
    }

    /** Prints each filled slot of the areas. */
    private static void slots(CommandContext<CommandSourceStack> ctx, List<ItemArea> areas) {
        // Empty slots are skipped, so an empty area prints nothing. Each filled slot prints as "
        // inventory 0: 20 Diamond", with " (locked)" appended for a locked slot.
        for (ItemArea a : areas) {
            for (ItemSlot s : a.slots()) {
                if (!s.isEmpty()) say(ctx, "  " + a.id() + " " + s.index() + ": " + s.stack().m_41613_() + " "
                        + s.stack().m_41786_().getString() + (s.locked() ? " (locked)" : ""));
            }
        }
    }

    /** Prints the answer when the call completes, or why it failed. */
    private static <T> int answer(CommandContext<CommandSourceStack> ctx, String call, CompletableFuture<T> future,
                                  Consumer<T> print) {
        // whenComplete runs the callback at once if the future is already done, otherwise on the
        // thread that completes it later. In the second case the reply reaches the source after
        // the command has already returned.
        future.whenComplete((v, e) -> {
            if (e == null) {
                print.accept(v);
            } else {
                // Unwraps one CompletionException layer so the reply shows the cause's own
                // message, for example "graves are off on this server", instead of the wrapper's
                // text.
                Throwable c = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
                say(ctx, call + " " + name(ctx) + " failed: " + c.getMessage());
            }
        });
        // The command counts as run once the call has started; a later failure is reported only
        // through say and never through this return value.
        return 1;
    }

    private static int say(CommandContext<CommandSourceStack> ctx, String line) {
        // Every line carries the "apitest: " prefix, which the tests include in the text they
        // expect.
        ctx.getSource().m_243053_(Component.m_237113_("apitest: " + line));
        // Returning 1 lets executes lambdas return say(...) directly as their command result.
        return 1;
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> name() {
        // A word argument stops at the first space, so the name is a single token and later
        // arguments follow it.
        return Commands.m_82129_("name", StringArgumentType.word());
    }

    private static String name(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "name");
    }

    /** The player's id as an offline-mode server gives it: the same for a name on every server, online or not. */
    private static UUID id(CommandContext<CommandSourceStack> ctx) {
        // For example, name alice hashes "OfflinePlayer:alice" in UTF-8 into a name-based (version
        // 3) UUID, the same value ApiTest computes as ALICE.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name(ctx)).getBytes(StandardCharsets.UTF_8));
    }

    private static ServerPlayer online(CommandContext<CommandSourceStack> ctx) {
        // The lookup is by name on this server only, so a player who is online elsewhere in the
        // network counts as absent here.
        ServerPlayer p = ctx.getSource().m_81377_().m_6846_().m_11255_(name(ctx));
        // The exception ends the command before any InventorySyncApi call is made.
        if (p == null) throw new IllegalArgumentException(name(ctx) + " is not on this server");
        return p;
    }

    private static ItemStack stack(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The count argument sizes the stack. For add this is the amount to add; remove also
        // passes the same count again as a separate argument.
        return ItemArgument.m_120963_(ctx, "item").m_120980_(IntegerArgumentType.getInteger(ctx, "count"), true);
    }
}
