/*
 * Runs the grave commands and API calls: listing, recovering, admin opening, giving, returning,
 * removing and reading a player's graves. Each one loads the owner's graves with service.graves
 * and goes through onServer, which runs the next step in the callback of access().onServer. Every
 * failure along the chain is passed on to the single future the caller receives. Graves are found
 * by short id through byId, and are described by where, days and recoverable. The admin give and
 * remove write through access().write and then, on the server thread, remove the grave's block,
 * log and notify only after a YES result.
 */
package com.tortavik.bsp_inventorysync.grave;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.api.GraveInfo;
import com.tortavik.bsp_inventorysync.api.GraveItems;
import com.tortavik.bsp_inventorysync.api.GraveReturn;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.GraveStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grave operations for commands and the API, answered from the stored graves; each finishes
 * as a plain result.
 */
public final class GraveActions {
    private GraveActions() {
    }

    static String where(Grave grave) {
        // An empty server id gives no prefix, so a grave placed on this server shows only its
        // dimension and coordinates.
        String at = grave.serverId().isEmpty() ? "" : grave.serverId() + ", ";
        return grave.placed()
                ? at + GraveService.dimensionName(grave.dimension()) + " "
                + grave.x() + " " + grave.y() + " " + grave.z()
                : at + "could not be placed";
    }

    static String days(long ms) {
        // Ceiling division: ms of DAY + 1 gives 2 days. Any ms up to one DAY, including 0 and
        // negative values, gives "1 day".
        long days = (ms + GraveService.DAY - 1L) / GraveService.DAY; // rounds up to whole days
        return days <= 1 ? "1 day" : days + " days";
    }

    /**
     * Chains two asynchronous steps into one future. The first future's result goes through
     * access().onServer into then, and the future that then returns decides how out completes.
     */
    private static <T, R> CompletableFuture<R> onServer(GraveService service,
            CompletableFuture<T> future, Function<T, CompletableFuture<R>> then) {
        CompletableFuture<R> out = new CompletableFuture<>();
        service.access().onServer(future, (value, error) -> {
            if (error != null) {
                out.completeExceptionally(error);
                return;
            }
            // Catching the throw from then makes out complete exceptionally instead of being left
            // incomplete by this method.
            try {
                then.apply(value).whenComplete((next, next_error) -> {
                    if (next_error != null) {
                        out.completeExceptionally(next_error);
                    } else {
                        out.complete(next);
                    }
                });
            } catch (RuntimeException e) {
                out.completeExceptionally(e);
            }
        });
        return out;
    }

    /** True when the grave opens from anywhere now: natively recoverable, or its block is gone. */
    static boolean recoverable(GraveService service, Grave grave, long now) {
        // && binds tighter than ||, so a grave counts when service.recoverable says so, or when it
        // is not archived and its block is missing.
        return service.recoverable(grave, now) || !grave.archived()
                && service.access().blockMissing(grave);
    }

    /** What {@code /grave} shows: the player's live graves. */
    public static CompletableFuture<List<Component>> list(
            GraveService service, UUID owner, long now) {
        return onServer(service, service.graves(owner), all -> {
            // The player's list leaves out archived graves, empty graves and graves that
            // PlayerReset.forgotten reports for this server.
            List<Grave> mine = all.stream()
                    .filter(g -> !g.archived() && !g.empty()
                            && !com.tortavik.bsp_inventorysync.compat.PlayerReset.forgotten(
                                    service.server(), g))
                    .toList();
            List<Component> out = new ArrayList<>();
            if (mine.isEmpty()) {
                out.add(Component.m_237113_("You have no graves.")
                        .m_130940_(ChatFormatting.GRAY));
                return CompletableFuture.completedFuture(out);
            }
            out.add(Component.m_237113_("Your graves (" + mine.size() + ")")
                    .m_130940_(ChatFormatting.YELLOW));
            for (int i = 0; i < mine.size(); i++) {
                Grave g = mine.get(i);
                MutableComponent line = Component.m_237113_((i + 1) + ". " + where(g) + ", "
                        + GraveMenu.ago(now - g.diedAt()) + ", " + g.stacks()
                        + (g.stacks() == 1 ? " stack" : " stacks") + " ");
                // A recoverable grave gets a clickable [Recover] link that runs "/grave recover
                // <shortId>". Any other grave shows how many days until it can be recovered from
                // anywhere.
                if (recoverable(service, g, now)) {
                    line.m_7220_(Component.m_237113_("[Recover]").m_130938_(s -> s
                            .m_131140_(ChatFormatting.AQUA)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                    "/grave recover " + g.shortId()))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Open it here")))));
                } else {
                    line.m_7220_(Component.m_237113_("(from anywhere in "
                            + days(service.recoverableIn(g, now)) + ")")
                            .m_130940_(ChatFormatting.GRAY));
                }
                out.add(line);
            }
            return CompletableFuture.completedFuture(out);
        });
    }

    /** Finds a grave by the short id {@code /grave} prints: the first eight hex digits, at least. */
    static Optional<Grave> byId(List<Grave> all, String id) {
        // The id is trimmed and lowercased, so "ABCD1234 " matches a UUID starting "abcd1234". Ids
        // shorter than 8 characters never match.
        String wanted = id.trim().toLowerCase();
        if (wanted.length() < 8) {
            return Optional.empty();
        }
        // A prefix match on the UUID string, so a prefix longer than 8 characters must include the
        // hyphen. The first non-empty grave that matches wins.
        return all.stream().filter(g -> !g.empty() && g.id().toString().startsWith(wanted))
                .findFirst();
    }

    /**
     * Opens a player's own grave from wherever they are. The returned line is the reason it did
     * not open, null when the menu opened.
     */
    public static CompletableFuture<String> recover(
            GraveService service, ServerPlayer player, String id, long now) {
        return onServer(service, service.graves(player.m_20148_()), all -> {
            // Archived and forgotten graves are filtered out before the id lookup, so a player
            // cannot recover them by id even when the admin commands still find them.
            Optional<Grave> found = byId(all.stream()
                    .filter(g -> !g.archived()
                            && !com.tortavik.bsp_inventorysync.compat.PlayerReset.forgotten(
                                    service.server(), g))
                    .toList(), id);
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(
                        "No grave of yours has that id: see /grave.");
            }
            Grave grave = found.get();
            if (!recoverable(service, grave, now)) {
                return CompletableFuture.completedFuture("Go to it: " + where(grave)
                        + ". It can be recovered from anywhere in "
                        + days(service.recoverableIn(grave, now)) + ".");
            }
            BSPInventorySync.LOGGER.info("BSP-InventorySync: {} recovers grave {} by command",
                    player.m_36316_().getName(), grave.shortId());
            // On success the opened menu is mapped to null, which callers read as "opened". Any
            // other path returns a reason line.
            return service.access().open(player, grave.id(), false, null, null)
                    .thenApply(menu -> null);
        });
    }

    /** Every grave a player still has, archived included: the admin's view, ids on the lines. */
    public static CompletableFuture<List<String>> adminList(
            GraveService service, UUID owner, String name, long now) {
        return onServer(service, service.graves(owner), all -> {
            // The admin view keeps archived graves and drops only the empty ones. Archived graves
            // are marked "put away" instead of being checked for recoverability.
            List<Grave> live = all.stream().filter(g -> !g.empty()).toList();
            List<String> out = new ArrayList<>();
            if (live.isEmpty()) {
                out.add(name + " has no graves.");
                return CompletableFuture.completedFuture(out);
            }
            out.add(name + "'s graves (" + live.size() + "), by id:");
            for (Grave g : live) {
                out.add(g.shortId() + "  " + where(g) + ", died "
                        + GraveMenu.ago(now - g.diedAt()) + ", " + g.stacks() + " stack(s)"
                        + (g.xp() > 0 ? ", " + g.xp() + " xp" : "")
                        + (g.archived() ? ", put away"
                        : recoverable(service, g, now) ? ", recoverable anywhere" : ""));
            }
            return CompletableFuture.completedFuture(out);
        });
    }

    private static String noSuch(String name, String id) {
        return name + " has no grave with the id " + id + ": see /invsync graves " + name + ".";
    }

    /** Opens another player's grave as an admin. */
    public static CompletableFuture<String> adminOpen(GraveService service,
            ServerPlayer admin, UUID owner, String name, String id) {
        return onServer(service, service.graves(owner), all -> {
            // Unlike recover, the admin lookup searches every grave of the owner, archived ones
            // included.
            Optional<Grave> grave = byId(all, id);
            if (grave.isEmpty()) {
                return CompletableFuture.completedFuture(noSuch(name, id));
            }
            BSPInventorySync.LOGGER.info("BSP-InventorySync: {} opens {}'s grave {} as an admin",
                    admin.m_36316_().getName(), name, grave.get().shortId());
            return service.access().open(admin, grave.get().id(), true, null, null)
                    .thenApply(menu -> null);
        });
    }

    /**
     * Hands another player's grave to someone else. The write fails if the grave changed in the
     * meantime; the block removal and notices follow on the server thread.
     */
    public static CompletableFuture<List<String>> adminGive(GraveService service,
            MinecraftServer server, UUID owner, String name, String id, UUID to, String toName,
            String by) {
        return onServer(service, service.graves(owner), all -> {
            Optional<Grave> found = byId(all, id);
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(List.of(noSuch(name, id)));
            }
            Grave grave = found.get();
            GraveStore store = service.storeFor(grave.id());
            // A null store is reported as the grave still being saved, and nothing is written.
            if (store == null) {
                return CompletableFuture.completedFuture(
                        List.of("That grave is still being saved; try again in a moment."));
            }
            CompletableFuture<List<String>> done = new CompletableFuture<>();
            // The grave is rewritten with the new owner and a fresh timestamp. The result is
            // handled on the server thread through server.execute.
            service.access().write(store, grave.withOwner(to, toName, System.currentTimeMillis()))
                    .whenComplete((written, error) -> server.execute(() -> {
                // Any result other than YES stops here, with the block, the log and the notices
                // untouched. A write that failed with an error arrives with written as null, and
                // so gets the "changed meanwhile" reply.
                if (written != GraveAccess.Written.YES) {
                    done.complete(List.of(written == GraveAccess.Written.UNKNOWN
                            ? "The database did not confirm the give; look with /invsync graves "
                                + toName + " before trying again."
                            : "That grave changed meanwhile (someone took from it); look again "
                                + "with /invsync graves " + name + "."));
                    return;
                }
                service.access().removeBlockOf(grave);
                BSPInventorySync.LOGGER.info("BSP-InventorySync: {} gave {}'s grave {} to {}:"
                        + " {}{}", by, name, grave.shortId(), toName,
                        GraveService.describe(grave),
                        grave.xp() > 0 ? " and " + grave.xp() + " xp" : "");
                service.notify(to, "An admin gave you a grave: see /grave.");
                // The former owner gets a second notice only when the grave went to someone else.
                if (!to.equals(owner)) {
                    service.notify(owner, "An admin gave your grave to " + toName + ".");
                }
                done.complete(List.of("Gave " + name + "'s grave " + grave.shortId() + " ("
                        + grave.stacks() + " stack(s)) to " + toName
                        + ": it is theirs now, recovered with /grave."));
            }));
            return done;
        });
    }

    /**
     * Returns another player's grave to their inventory. A grave still standing in a world is
     * refused; otherwise it lands now if the player is here, or is queued for their next
     * arrival (the outcome says which).
     */
    public static CompletableFuture<GraveReturn> returnGrave(GraveService service, UUID owner,
                                                             String name, String id, String by) {
        return onServer(service, service.graves(owner), all -> {
            Optional<Grave> found = byId(all, id);
            String here = service.serverIdNow();
            if (found.isEmpty()) {
                return done(GraveReturn.Outcome.NOT_FOUND, noSuch(name, id), here);
            }
            Grave grave = found.get();
            if (!service.access().returnable(grave)) {
                return done(GraveReturn.Outcome.REFUSED,
                        name + "'s grave " + grave.shortId() + " still stands ("
                                + where(grave) + "): it is opened where it stands.", here);
            }
            ServerPlayer p = service.livePlayer(owner);
            com.tortavik.bsp_inventorysync.sync.SyncService sync = service.syncNow();
            // A player counts as arriving when they are online here but SyncService still reports
            // them as syncing. Such a player is handled like an offline one and gets a queued
            // return.
            boolean arriving = p != null
                    && com.tortavik.bsp_inventorysync.sync.SyncService
                    .isSyncing(owner);
            // A player fully online here gets the grave back directly, unless the sync service
            // refused their login.
            if (p != null && !arriving) {
                if (sync != null && sync.refused(owner)) {
                    // Their login was refused, so there is no loaded session to return it to.
                    return done(GraveReturn.Outcome.FAILED,
                            name + "'s login here was refused (their data could not be "
                                    + "loaded); return it when they are back.", here);
                }
                return service.access().giveBack(p, grave.id(), by);
            }
            // An offline or arriving player can only be served through the sync service, so
            // without it the return fails.
            if (sync == null) {
                return done(GraveReturn.Outcome.FAILED, name + " is not on this server, and "
                        + "returning a grave to someone offline needs the sync on.", here);
            }
            // A player online on another server gets it returned there.
            return onServer(service, sync.store().presence(owner), presence -> {
                // The ONLINE answer needs the player to be absent here and the stored presence to
                // report another server. An arriving player always falls through to the queued
                // return.
                if (p == null && presence.isPresent() && presence.get().onlineElsewhere(here)) {
                    String there = presence.get().serverId();
                    return CompletableFuture.completedFuture(new GraveReturn(
                            GraveReturn.Outcome.ONLINE,
                            name + " is on " + there + "; return it there.", 0, 0, 0, there));
                }
                // A false result from queueReturn is reported as BUSY, meaning the grave changed
                // or is still being saved.
                return onServer(service, service.queueReturn(grave, by), marked -> {
                    if (!marked) {
                        return done(GraveReturn.Outcome.BUSY,
                                "That grave changed meanwhile or is still being saved; try "
                                        + "again in a moment.", here);
                    }
                    BSPInventorySync.LOGGER.info("BSP-InventorySync: {} returns grave {} ({}'s)"
                            + " at their next arrival", by, grave.shortId(), name);
                    // The QUEUED message depends on arriving: "in a moment" for a player whose
                    // data is still arriving, "at their next login, on any server" for an offline
                    // one.
                    return done(GraveReturn.Outcome.QUEUED,
                            name + (arriving ? "'s data is still arriving: " : " is offline: ")
                                    + "they get grave " + grave.shortId() + " back "
                                    + (arriving ? "in a moment." : "at their next login,"
                                            + " on any server."), here);
                });
            });
        });
    }

    /**
     * Wraps a message-only outcome as a finished future, with the three counts set to 0 and the
     * given server id.
     */
    private static CompletableFuture<GraveReturn> done(GraveReturn.Outcome outcome,
                                                       String message, String here) {
        return CompletableFuture.completedFuture(
                new GraveReturn(outcome, message, 0, 0, 0, here));
    }

    /** A grave's contents for the API, only when the grave belongs to the given owner. */
    public static CompletableFuture<Optional<GraveItems>> items(
            GraveService service, UUID owner, String id) {
        return onServer(service, service.graves(owner), all -> {
            Optional<Grave> found = byId(all, id);
            // The owner is checked on the found grave as well, and any mismatch gives an empty
            // result instead of the contents.
            if (found.isEmpty() || !found.get().owner().equals(owner)) {
                return CompletableFuture.completedFuture(Optional.empty());
            }
            Grave grave = found.get();
            GraveContents contents = GraveContents.of(grave);
            List<net.minecraft.world.item.ItemStack> stacks = contents.entries().stream()
                    .map(GraveContents.Entry::stack).toList();
            return CompletableFuture.completedFuture(Optional.of(new GraveItems(
                    com.tortavik.bsp_inventorysync.panel.GraveItemsReader.read(stacks,
                            contents.extras()), grave.xp())));
        });
    }

    /** The fields a grave list shows, free of live objects (for the API). */
    public static CompletableFuture<List<GraveInfo>> infos(
            GraveService service, UUID owner, long now) {
        // The API list keeps archived graves and drops only empty ones. Each entry carries both
        // the recoverable and the returnable flags.
        return onServer(service, service.graves(owner), all -> CompletableFuture.completedFuture(
                all.stream().filter(g -> !g.empty())
                        .map(g -> new GraveInfo(g.id(), g.shortId(), g.serverId(), g.dimension(),
                                g.x(), g.y(), g.z(), g.placed(), g.archived(), g.diedAt(),
                                g.touchedAt(), g.stacks(), g.xp(), recoverable(service, g, now),
                                service.access().returnable(g)))
                        .toList()));
    }

    /** Removes another player's grave for good: contents and xp gone, notice to the owner. */
    public static CompletableFuture<List<String>> adminRemove(GraveService service,
            MinecraftServer server, UUID owner, String name, String id, String by) {
        return onServer(service, service.graves(owner), all -> {
            Optional<Grave> found = byId(all, id);
            if (found.isEmpty()) {
                return CompletableFuture.completedFuture(List.of(noSuch(name, id)));
            }
            Grave grave = found.get();
            GraveStore store = service.storeFor(grave.id());
            if (store == null) {
                return CompletableFuture.completedFuture(
                        List.of("That grave is still being saved; try again in a moment."));
            }
            // Removal is a write of the same grave with zero counts and empty contents, not a
            // delete. That write goes through the same checked write as the give.
            Grave emptied = grave.withContents(0, 0,
                    new GraveContents(List.of(), new CompoundTag()).encode(),
                    System.currentTimeMillis());
            CompletableFuture<List<String>> done = new CompletableFuture<>();
            service.access().write(store, emptied).whenComplete((written, error) -> server.execute(() -> {
                // As with the give, anything but YES replies with a message and leaves the block
                // in place and the owner unnotified.
                if (written != GraveAccess.Written.YES) {
                    done.complete(List.of(written == GraveAccess.Written.UNKNOWN
                            ? "The database did not confirm the removal; look with "
                                + "/invsync graves " + name + "."
                            : "That grave changed meanwhile; look again with /invsync graves "
                                + name + "."));
                    return;
                }
                service.access().removeBlockOf(grave);
                BSPInventorySync.LOGGER.warn("BSP-InventorySync: {} removed {}'s grave {}: {}{}",
                        by, name, grave.shortId(), GraveService.describe(grave),
                        grave.xp() > 0 ? " and " + grave.xp() + " xp" : "");
                // The notice names the grave's server only when it has a server id.
                service.notify(owner, "An admin removed your grave"
                        + (grave.serverId().isEmpty() ? "" : " on " + grave.serverId()) + ".");
                done.complete(List.of("Removed " + name + "'s grave " + grave.shortId()
                        + " (" + grave.stacks() + " stack(s)); the log lists what it held."));
            }));
            return done;
        });
    }

}
