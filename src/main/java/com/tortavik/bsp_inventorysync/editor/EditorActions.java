/*
 * Opens the item editor for an admin on another player's inventory and ender chest, either live or
 * from the latest saved snapshot, and applies the result. On the live path, open runs its checks,
 * builds an EditorSession and shows an EditorMenu whose confirm callback closes the menu and calls
 * confirm, which writes the session's slots into the player and, with a SyncService, saves and
 * pins the state from before the change. On the offline path, openOffline reads the latest
 * snapshot into an Opened, offlineSession turns its tag into a session, and confirmOffline writes
 * editedTag back only while the stored version still equals the one opened. Results reach the
 * admin as strings or chat lines; null from either open means the editor opened.
 */
package com.tortavik.bsp_inventorysync.editor;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.data.vanilla.Slots;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.sync.OfflineWrite;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

/** Opening and committing an editor session. */
public final class EditorActions {

    /**
     * Shared refusal text: both open paths return it, and EditorEvents appends it when it closes
     * the editor on a switch to spectator.
     */
    static final String SPECTATOR = "Leave spectator mode to use the editor: Minecraft ignores "
            + "a spectator's clicks in inventory screens.";

    private EditorActions() {}

    /**
     * Opens the editor for an online player. Returns null on success, or the reason it refused.
     */
    @Nullable
    public static String open(ServerPlayer admin, ServerPlayer target, @Nullable String word) {
        if (admin.m_5833_()) {
            return SPECTATOR;
        }
        // Admin and target are compared by UUID, so the editor never opens on the admin's own
        // inventory.
        if (admin.m_20148_().equals(target.m_20148_())) {
            return "You cannot edit your own inventory here.";
        }
        // While the target's data is still syncing, the live contents are not final yet, so
        // editing is refused until it has arrived.
        if (SyncService.isSyncing(target.m_20148_())) {
            return target.m_36316_().getName()
                    + "'s data is still arriving; try again in a moment.";
        }
        // A null or blank word shows every catalog category; otherwise the word is trimmed and a
        // single search category is shown, so " dia " searches for "dia".
        List<ItemCatalog.Category> categories = word == null || word.isBlank()
                ? ItemCatalog.categories(admin.f_8924_)
                : List.of(ItemCatalog.search(word.trim()));
        EditorSession session = new EditorSession(target, categories);
        // Uses the same test as the line choosing the categories, so only a search word sends the
        // session its one initial click.
        if (word != null && !word.isBlank()) {
            session.click(47, 0, false);
        }
        open(admin, session);
        return null;
    }

    /**
     * Opens the editor menu for a session; confirming closes it, applies the session and
     * reports the result to the admin.
     */
    static void open(ServerPlayer admin, EditorSession session) {
        // The Runnable is the confirm hook EditorMenu runs; it closes the admin's menu first, then
        // sends each line from confirm as a separate message.
        admin.m_5893_(new SimpleMenuProvider((id, inv, p) -> new EditorMenu(id, admin,
                session, () -> {
                    admin.m_6915_();
                    for (Component line : confirm(admin, session)) {
                        admin.m_213846_(line);
                    }
                }), Component.m_237113_("Editing " + session.targetName())));
    }

    /** Applies the session to the target, returning the lines to show the admin. */
    public static List<Component> confirm(ServerPlayer admin, EditorSession session) {
        String name = session.targetName();
        EditorSession.Diff diff = session.computeDiff();
        // An empty diff returns before any player lookup, so a confirm without edits works even
        // after the target has left.
        if (diff.isEmpty()) {
            return List.of(Component.m_237113_("No changes to " + name + "."));
        }
        // The target is looked up again by UUID, because the ServerPlayer the session was built
        // from may have logged out meanwhile.
        ServerPlayer target = admin.f_8924_.m_6846_().m_11259_(session.target());
        if (target == null || SyncService.isSyncing(session.target())) {
            return List.of(Component.m_237113_(name + " left or is switching servers; "
                    + "nothing was changed.").m_130940_(ChatFormatting.RED));
        }
        // Sync.active() may be null; the four-argument confirm then changes the live inventory
        // without saving a snapshot or pinning an undo point.
        return confirm(admin, session, target, Sync.active());
    }

    public static List<Component> confirm(ServerPlayer admin, EditorSession session,
            ServerPlayer target, @Nullable SyncService sync) {
        String name = session.targetName();
        Inventory inv = target.m_150109_();
        PlayerEnderChestContainer ender = target.m_36327_();
        // Guard against edits racing play: the target's current inventory and ender chest are read
        // fresh and passed to session.unchanged, and on a mismatch nothing is written at all.
        if (!session.unchanged(contents(inv, EditorSession.INVENTORY_SIZE), contents(ender, EditorSession.ENDER_SIZE))) {
            return List.of(Component.m_237113_(name + "'s inventory changed while you edited; "
                    + "nothing was changed. Open the editor again to see it.")
                    .m_130940_(ChatFormatting.RED));
        }
        EditorSession.Diff diff = session.computeDiff();

        // Save the state before the change first; it is pinned below as the undo point.
        CompletableFuture<Snapshot> before = sync == null ? null
                : sync.save(target, SaveCause.ADMIN);

        // The loops copy exactly INVENTORY_SIZE and ENDER_SIZE entries, so both session lists must
        // hold at least that many stacks.
        List<ItemStack> newInv = session.inventory();
        List<ItemStack> newEnder = session.enderChest();
        for (int i = 0; i < EditorSession.INVENTORY_SIZE; i++) {
            inv.m_6836_(i, newInv.get(i));
        }
        for (int i = 0; i < EditorSession.ENDER_SIZE; i++) {
            ender.m_6836_(i, newEnder.get(i));
        }
        target.f_36095_.m_38946_();
        target.f_36096_.m_38946_();

        String adminName = admin.m_36316_().getName();
        BSPInventorySync.LOGGER.info("BSP-InventorySync: {} edited {}'s inventory: {}",
                adminName, name, diff.describe());
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("Changed " + name + "'s inventory: " + diff.describe() + "."));
        // before is non-null here, since it was only left null when sync is null.
        if (sync != null) {
            // This save starts after the slots were written, so it captures the edited state,
            // while before was requested beforehand and holds the old one.
            CompletableFuture<Snapshot> after = sync.save(target, SaveCause.ADMIN);
            // Pins before's version, then waits for both saves. With before v7 and after v8 the
            // admin reads "Saved as v8; the state before is v7 (pinned)" with the restore command
            // for 7; a failure in either save or the pin gives the fallback text instead. The line
            // is sent through f_8924_.execute, not on the thread that completes the futures.
            before.thenCompose(b -> sync.store().pin(target.m_20148_(), b.version(), true)
                            .thenApply(x -> b))
                    .thenCombine(after, (b, a) -> "Saved as v" + a.version()
                            + "; the state before is v" + b.version() + " (pinned): /invsync restore "
                            + name + " " + b.version() + " undoes it.")
                    .exceptionally(t -> "The change is made but could not be saved yet ("
                            + t.getMessage() + "); it is saved with " + name + "'s next save.")
                    .thenAccept(line -> admin.f_8924_.execute(() -> admin.m_213846_(
                            Component.m_237113_(line).m_130940_(ChatFormatting.GRAY))));
        }
        // Holds only the immediate line; the save report arrives later as its own message once the
        // futures finish.
        return lines;
    }

    /** A saved snapshot plus its decoded tag, for showing and editing together. */
    public record Opened(Snapshot snapshot, CompoundTag tag) {}

    /**
     * Opens the editor on an offline player's saved data, unless they are online on another
     * server, have just joined here, or have nothing saved. The write rechecks the exact version
     * before saving.
     *
     * @return null once the editor opened, or the reason it refused
     */
    public static CompletableFuture<String> openOffline(ServerPlayer admin, UUID id, String name,
            @Nullable String word, @Nullable SyncService sync) {
        // Checked before any storage read, so a spectator admin is refused at once.
        if (admin.m_5833_()) {
            return CompletableFuture.completedFuture(SPECTATOR);
        }
        // Without a SyncService there is no saved store to read, so offline editing is refused.
        if (sync == null) {
            return CompletableFuture.completedFuture(name
                    + " is not online here, and editing offline players needs the sync on.");
        }
        return sync.store().presence(id).thenCompose(p -> {
            // Refuses only when the player is online on a server whose id differs from this one; a
            // player online here falls through and is caught by the player-list check later.
            if (p.isPresent() && p.get().online() && !p.get().serverId().equals(sync.serverId())) {
                return CompletableFuture.<Object>completedFuture(
                        name + " is on " + p.get().serverId() + "; edit them there.");
            }
            // Both branches are typed Object, so the next stage receives either a refusal String
            // or an Optional<Opened>; the snapshot data is decoded once here and reused for the
            // session and for editedTag.
            return sync.networkLatest(id).<Object>thenApply(
                    latest -> latest.map(s -> new Opened(s, PlayerSnapshotCodec.decode(s.data()))));
        }).thenCompose(result -> {
            // out is completed inside the task handed to f_8924_.execute, so the checks and the
            // menu opening run there, while the returned future still tells the caller the
            // outcome.
            CompletableFuture<String> out = new CompletableFuture<>();
            admin.f_8924_.execute(() -> {
                // A String can only be a refusal from the presence stage; anything else is the
                // Optional built from networkLatest.
                if (result instanceof String reason) { // a refusal from the presence check
                    out.complete(reason);
                    return;
                }
                @SuppressWarnings("unchecked")
                Optional<Opened> opened = (Optional<Opened>) result;
                if (opened.isEmpty()) {
                    out.complete(name + " has no saved data to edit.");
                    return;
                }
                // The player may have joined this server during the asynchronous read; their saved
                // data would then be out of date, so a live edit is asked for instead.
                if (admin.f_8924_.m_6846_().m_11259_(id) != null) {
                    out.complete(name + " just joined this server; run the command again "
                            + "to edit them live.");
                    return;
                }
                // Checked again because the admin's game mode may have changed while the read was
                // pending, and the menu opens from this task.
                if (admin.m_5833_()) { // re-check where it matters: the menu opens from here
                    out.complete(SPECTATOR);
                    return;
                }
                List<ItemCatalog.Category> categories = word == null || word.isBlank()
                        ? ItemCatalog.categories(admin.f_8924_)
                        : List.of(ItemCatalog.search(word.trim()));
                // The tag decoded from the snapshot feeds the session, and the same Opened is kept
                // for the version guard and for editedTag.
                EditorSession session = offlineSession(id, name, opened.get().tag(), categories);
                if (word != null && !word.isBlank()) {
                    session.click(47, 0, false);
                }
                // On confirm the menu closes and confirmOffline runs; its lines are sent through
                // f_8924_.execute because that future may complete on another thread.
                admin.m_5893_(new SimpleMenuProvider((cid, inv, pl) -> new EditorMenu(cid, admin,
                        session, () -> {
                            admin.m_6915_();
                            confirmOffline(admin, session, opened.get(), sync)
                                    .thenAccept(lines -> admin.f_8924_.execute(
                                            () -> lines.forEach(admin::m_213846_)));
                        }), Component.m_237113_("Editing " + name + " (offline)")));
                // Tells the admin which version and server the editor shows, since the edit
                // applies to that saved copy and not to a live player.
                admin.m_213846_(Component.m_237113_("Editing " + name
                        + "'s saved inventory: v" + opened.get().snapshot().version()
                        + ", saved on " + opened.get().snapshot().serverId() + ". The change "
                        + "reaches them at their next login.").m_130940_(ChatFormatting.GRAY));
                // null completes out as success, matching the documented contract of the method.
                out.complete(null);
            });
            return out;
        }).exceptionally(t -> "Could not read " + name + "'s data: " + t.getMessage());
    }

    /**
     * An editor session over a saved tag instead of a live player, backed by the decoded
     * inventory and ender chest slot lists.
     */
    public static EditorSession offlineSession(UUID id, String name, CompoundTag tag,
            List<ItemCatalog.Category> categories) {
        // The names match InventoryModule's ID and its Items key, the layout that module saves.
        CompoundTag invModule = PlayerSnapshotCodec.module(tag, "inventory");
        CompoundTag enderModule = PlayerSnapshotCodec.module(tag, "ender_chest");
        // A missing module gives an empty list, so the session starts with all slots empty.
        // Slots.fromTag always returns exactly the requested number of stacks and drops saved
        // entries whose Slot lies outside that range.
        List<ItemStack> inv = Slots.fromTag(
                invModule == null ? new ListTag()
                        : invModule.m_128437_("Items", 10), EditorSession.INVENTORY_SIZE);
        List<ItemStack> ender = Slots.fromTag(
                enderModule == null ? new ListTag()
                        : enderModule.m_128437_("Items", 10), EditorSession.ENDER_SIZE);
        // Built from the UUID and name rather than a ServerPlayer, since the player is not online
        // here.
        return new EditorSession(id, name, inv, ender, categories);
    }

    /**
     * Writes the edited data back to the saved record, guarded by the exact version the editor
     * opened: if the guard fails nothing is written and the admin is told why. The version
     * opened is pinned as the undo point.
     */
    public static CompletableFuture<List<Component>> confirmOffline(ServerPlayer admin,
            EditorSession session, Opened opened, SyncService sync) {
        String name = session.targetName();
        UUID id = session.target();
        EditorSession.Diff diff = session.computeDiff();
        // With no edits nothing is read or written, so the admin is told at once.
        if (diff.isEmpty()) {
            return CompletableFuture.completedFuture(
                    List.of(Component.m_237113_("No changes to " + name + ".")));
        }
        // A player who joined this server while the editor was open would have their saved data
        // replaced under them, so the write is refused.
        if (admin.f_8924_.m_6846_().m_11259_(id) != null) {
            return refuse(name + " joined this server while you edited; "
                    + "nothing was changed. Edit them live.");
        }
        // from is the version the editor opened; it is both the guard value and the undo point
        // pinned after the write.
        long from = opened.snapshot().version();
        // Hands OfflineWrite.run two refusal builders, one taking a held record with a serverId,
        // and the write action; the failure handler at the end turns any exception into a red
        // "Nothing was changed" line.
        return OfflineWrite.run(sync, id,
                () -> refuse("Another change to " + name + " is being written on this server, "
                        + "or it is still saving them; nothing was changed. Try again in a moment."),
                held -> refuse(name + " came online on " + held.serverId() + " while you edited; "
                        + "nothing was changed. Edit them there."),
                () -> sync.networkLatest(id).thenCompose(latest -> {
                    // Version guard: with v12 opened and v13 now stored, the admin reads "now v13,
                    // you opened v12"; with no record at all it shows v0, and nothing is written
                    // in either case.
                    if (latest.isEmpty() || latest.get().version() != from) {
                        return refuse(name + "'s data changed while you edited (now v"
                                + latest.map(Snapshot::version).orElse(0L) + ", you opened v" + from
                                + "); nothing was changed. Open the editor again.");
                    }
                    // editedTag works from the tag decoded at open time, so only the two slot
                    // lists change and every other module keeps its saved values.
                    CompoundTag edited = editedTag(opened.tag(), session);
                    byte[] data = PlayerSnapshotCodec.encode(edited);
                    // The new record is saved under the server id of the latest snapshot. handle
                    // catches a failed pin, so a saved change is still reported even when pinning
                    // fails.
                    return sync.store().save(id, latest.get().serverId(), SaveCause.ADMIN, data)
                            .thenCompose(saved -> sync.store().pin(id, from, true).handle(
                                    (pinned, pinError) -> {
                                        BSPInventorySync.LOGGER.info("BSP-InventorySync: {} edited {}'s "
                                                + "saved inventory (v{} to v{}): {}", admin.m_36316_()
                                                .getName(), name, from, saved.version(), diff.describe());
                                        // The pin counts only when there is no error and it
                                        // returned TRUE; a non-true result without an error is
                                        // reported as "not found", and the admin is given the pin
                                        // command to retry.
                                        String undo = pinError == null && Boolean.TRUE.equals(pinned)
                                                ? "the state before is v" + from + " (pinned): "
                                                + "/invsync restore " + name + " " + from
                                                + " undoes it while they are online."
                                                : "the state before is v" + from + ", but it could "
                                                + "not be pinned (" + (pinError == null ? "not found"
                                                : pinError.getMessage()) + "): pin it with "
                                                + "/invsync pin " + name + " " + from + ".";
                                        return List.of(
                                                Component.m_237113_("Changed " + name
                                                        + "'s saved inventory: " + diff.describe() + "."),
                                                Component.m_237113_("Saved as v" + saved.version()
                                                        + "; " + undo + " They get the change at "
                                                        + "their next login.")
                                                        .m_130940_(ChatFormatting.GRAY));
                                    }));
                })).exceptionally(t -> List.of(Component.m_237113_("Could not save the change to "
                + name + ": " + t.getMessage() + ". Nothing was changed.")
                .m_130940_(ChatFormatting.RED)));
    }

    /**
     * Wraps one red line in an already completed future, the form every refusal in confirmOffline
     * takes.
     */
    private static java.util.concurrent.CompletableFuture<List<Component>> refuse(String line) {
        return java.util.concurrent.CompletableFuture.completedFuture(
                List.of(Component.m_237113_(line).m_130940_(ChatFormatting.RED)));
    }

    /** The saved tag with its inventory and ender chest replaced by the session's contents. */
    static CompoundTag editedTag(CompoundTag original, EditorSession session) {
        CompoundTag tag = original.m_6426_();
        // The Note entry is removed, so a note stored with the old record is not carried over to
        // the edited one.
        tag.m_128473_("Note");
        CompoundTag modules = tag.m_128469_("Modules");
        CompoundTag inv = modules.m_128469_("inventory");
        // Slots.toTag leaves out empty and excluded stacks, as a live save through InventoryModule
        // does; other keys in the module tag, such as Selected and Cursor, stay as saved.
        inv.m_128365_("Items", Slots.toTag(session.inventory()));
        // Each fetched tag is put back under its key after editing, so the result holds the new
        // lists whether or not the fetched tag was already stored there.
        modules.m_128365_("inventory", inv);
        CompoundTag ender = modules.m_128469_("ender_chest");
        ender.m_128365_("Items", Slots.toTag(session.enderChest()));
        modules.m_128365_("ender_chest", ender);
        tag.m_128365_("Modules", modules);
        return tag;
    }

    /**
     * Returns at most n stacks and fewer when the container is smaller: n of 5 on a 3-slot
     * container gives 3 entries.
     */
    private static List<ItemStack> contents(Container c, int n) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < n && i < c.m_6643_(); i++) {
            out.add(c.m_8020_(i));
        }
        return out;
    }
}
