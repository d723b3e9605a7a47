/*
 * Serves staff reads and edits of a player's items. It uses the live entity when the player is
 * here and settled, and the latest saved snapshot otherwise. Each public method hands its result
 * back through toMain, so the caller's continuation runs on the main executor; read and edit also
 * run their first step there through onMain. A live edit is planned against the live slots and
 * saved through the sync before and after the change, and the pre-edit version is pinned. For a
 * player elsewhere, OfflineWrite decides whether the write may go ahead; the edit is then checked
 * against the expected version, applied to the decoded snapshot and stored as a new version. The
 * edit paths turn refusals and caught failures into EditResult values with a message for staff.
 */
package com.tortavik.bsp_inventorysync.panel;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.api.Edit;
import com.tortavik.bsp_inventorysync.api.EditResult;
import com.tortavik.bsp_inventorysync.api.ItemArea;
import com.tortavik.bsp_inventorysync.api.PlayerItems;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.storage.Presence;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.sync.OfflineWrite;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

/** The staff panel's entry point: reads a player's items and makes staff edits to them. */
public final class PanelService {

    private final MinecraftServer server;
    /**
     * Null when the sync is off: reads of a player who is not here come back empty, edits of such
     * a player fail, and live edits are made but not saved by this mod.
     */
    private final @Nullable SyncService sync;
    /**
     * Looks up the player on this server; every caller treats a null answer as "not here".
     */
    private final Function<UUID, ServerPlayer> here;
    /**
     * Where all game-state work runs; onMain and toMain both hop onto it.
     */
    private final Executor main;

    public PanelService(MinecraftServer server, @Nullable SyncService sync,
                        Function<UUID, ServerPlayer> here, Executor main) {
        this.server = server;
        this.sync = sync;
        this.here = here;
        this.main = main;
    }

    /**
     * The player's items, wherever they are: here, fresh off the live entity; elsewhere, from
     * their latest save. Empty when there is nothing to read.
     */
    public CompletableFuture<Optional<PlayerItems>> read(UUID id) {
        // The whole lookup starts on the main executor, and toMain delivers the answer there too,
        // so callers may touch game state in their callbacks.
        return toMain(onMain(() -> {
            ServerPlayer player = here.apply(id);
            // A player who is here but not yet settled skips the live read and is answered from
            // saved data below, though still reported online on this server.
            if (player != null && settled(id)) {
                List<ItemArea> areas = LiveItems.read(player);
                // With no sync there is no saved version to report, so version and saved time are
                // both 0.
                if (sync == null) {
                    return CompletableFuture.completedFuture(Optional.of(
                            new PlayerItems(id, true, serverId(), true, 0, 0, areas)));
                }
                // The live areas are read now, on the main executor; the network lookup only
                // supplies the latest saved version and time, which are 0 when nothing is saved
                // yet.
                return sync.networkLatest(id)
                        .thenApply(latest -> Optional.of(new PlayerItems(id, true, serverId(), true,
                                latest.map(Snapshot::version).orElse(0L),
                                latest.map(Snapshot::savedAt).orElse(0L), areas)));
            }
            // No sync and no live read means nothing can be shown, even for a player who is here
            // but unsettled.
            if (sync == null) return CompletableFuture.<Optional<PlayerItems>>completedFuture(Optional.empty());
            boolean arrivingHere = player != null;
            // Presence and the latest snapshot are fetched at the same time and paired in Seen;
            // decoding then goes back onto the main executor.
            return sync.store().presence(id)
                    .thenCombine(sync.networkLatest(id), Seen::new)
                    .thenCompose(seen -> onMain(() -> {
                        // Without a snapshot the answer is empty, even if presence is known.
                        if (seen.latest().isEmpty()) return CompletableFuture.completedFuture(Optional.<PlayerItems>empty());
                        Snapshot s = seen.latest().get();
                        // Arriving here wins; otherwise the presence record decides, and no
                        // presence counts as offline.
                        boolean online = arrivingHere || seen.presence().map(Presence::online).orElse(false);
                        // Where they are: this server when arriving here, else the presence's
                        // server, else the server that wrote the snapshot.
                        String where = arrivingHere ? serverId()
                                : seen.presence().map(Presence::serverId).orElse(s.serverId());
                        List<ItemArea> areas = SnapshotItems.read(PlayerSnapshotCodec.decode(s.data()), false);
                        return CompletableFuture.completedFuture(Optional.of(new PlayerItems(id, online, where,
                                false, s.version(), s.savedAt(), areas)));
                    }));
        }));
    }

    /**
     * Holds the two lookups that read runs side by side.
     */
    private record Seen(Optional<Presence> presence, Optional<Snapshot> latest) {}

    /** Who is recorded for a change when no name was given. */
    private static final String DEFAULT_BY = "staff";

    /**
     * Makes one edit to the named area: removing exactly what was expected, or adding into the
     * slots that take it. Anything the caller did not say stays as it was. For a player who is
     * not here, refuses with {@code CHANGED} when their saved data moved since the read. The
     * {@code by} is written into the saved version's note and the server log. A null or blank
     * {@code by} records {@value #DEFAULT_BY}.
     *
     * @param expectedVersion the version the caller read
     */
    public CompletableFuture<EditResult> edit(UUID id, long expectedVersion, @Nullable Edit change,
                                              @Nullable String by) {
        // Worked here, off the main executor, because it needs no game state; " helper " is
        // recorded as "helper".
        String who = (by == null || by.isBlank()) ? DEFAULT_BY : by.trim();
        return toMain(onMain(() -> {
            // The shape of the edit is checked before anything else, so a bad edit gets its own
            // refusal even while the server is stopping.
            Planner.Plan bad = Planner.malformed(change);
            if (bad != null) return done(bad.refused(), bad.message()); // no sync, no server state in sight
            if (sync != null && sync.stopping()) {
                return done(EditResult.Outcome.FAILED, "This server is stopping; nothing was changed.");
            }
            ServerPlayer player = here.apply(id);
            if (player != null) {
                // A player whose login was refused is here but without their data, so editing the
                // live entity would change the wrong state.
                if (sync != null && sync.refused(id)) {
                    return done(EditResult.Outcome.FAILED, name(id)
                            + "'s login here was refused (their data could not be loaded), so nothing of"
                            + " theirs is changed or saved here.");
                }
                // BUSY rather than FAILED: the same edit can succeed once their data has arrived.
                if (!settled(id)) {
                    return done(EditResult.Outcome.BUSY, name(id)
                            + "'s data is still arriving here; try again in a moment.");
                }
                // Already on the main executor (inside onMain), which live requires.
                return live(player, change, who);
            }
            if (sync == null) {
                return done(EditResult.Outcome.FAILED, name(id) + " is not on this server, and"
                        + " changing a player who is not here needs the sync on.");
            }
            // Resolved once here, on the main executor, and captured by the three callbacks rather
            // than looked up inside them.
            String name = name(id);
            // OfflineWrite chooses one of three answers: busy, held on another server (that
            // server's id is returned so staff can go there), or the write itself. Any exceptional
            // completion becomes FAILED with a readable reason.
            return OfflineWrite.run(sync, id,
                            () -> done(EditResult.Outcome.BUSY, "This server is still saving " + name
                                    + " or writing another change of theirs; try again in a moment."),
                            held -> CompletableFuture.completedFuture(new EditResult(EditResult.Outcome.ONLINE,
                                    name + " is on " + held.serverId() + "; make the change there.",
                                    0, 0, held.serverId())),
                            () -> offline(id, name, expectedVersion, change, who))
                    .exceptionally(t -> result(EditResult.Outcome.FAILED,
                            "Could not change " + name + ": " + reason(t) + ". Nothing was changed."));
        }));
    }

    /** Main thread. */
    private CompletableFuture<EditResult> live(ServerPlayer player, Edit change, String who) {
        String name = player.m_36316_().getName();
        // One reading of every area serves both the linked check and the totem check, which looks
        // across areas.
        Map<String, SnapshotItems.Area> areas = SnapshotItems.areas(LiveItems.root(player));
        // A linked backpack's items live elsewhere, so it can be neither added to nor removed
        // from.
        boolean linked = SnapshotItems.places(areas).linked().contains(change.area());
        SlotView view;
        Planner.Plan plan;
        // LinkageError is caught alongside runtime errors so that a failure while reading or
        // planning becomes a FAILED answer instead of escaping the main executor.
        try {
            view = LiveItems.view(player, change.area());
            plan = Planner.plan(change.area(), view,
                    !linked && SnapshotItems.addable(change.area(), true), !linked, change,
                    s -> SnapshotItems.carriesTotem(s, areas));
        } catch (RuntimeException | LinkageError e) {
            // The exception goes beyond the two placeholders, so the logger prints it with its
            // stack trace.
            BSPInventorySync.LOGGER.error("BSP-InventorySync: panel: {}'s change to {} could not be planned",
                    new Object[]{who, name, e});
            return done(EditResult.Outcome.FAILED,
                    "Could not read " + name + "'s " + change.area() + " (" + reason(e) + "); nothing was changed.");
        }
        // A refusal returns before any save is requested, so nothing is saved or changed.
        if (plan.refused() != null) return done(plan.refused(), plan.message());
        // Requested before commit so it can hold the state from before the change; with no sync
        // there is nothing to save or pin.
        CompletableFuture<Snapshot> before = sync == null ? null : sync.save(player, SaveCause.ADMIN);
        try {
            // On failure commit puts back the slots it had written and rethrows.
            plan.commit(view);
        } catch (RuntimeException | LinkageError e) {
            BSPInventorySync.LOGGER.error("BSP-InventorySync: panel: {}'s change to {} failed and was undone",
                    new Object[]{who, name, e});
            // Clients are sent whatever the slots hold now, since commit's undo may itself have
            // failed part way.
            LiveItems.broadcast(player);
            return done(EditResult.Outcome.FAILED,
                    "Could not change " + name + "'s " + change.area() + " (" + reason(e) + "); nothing was changed.");
        }
        LiveItems.broadcast(player);
        BSPInventorySync.LOGGER.info("BSP-InventorySync: panel: {} changed {}'s items (online here): {}",
                who, name, plan.message());
        String line = "Changed " + name + "'s items: " + plan.message() + ".";
        if (sync == null) {
            return done(EditResult.Outcome.OK, line + " The sync is off here, so it is not saved by this mod.");
        }
        // The note "panel: " plus the name ends up in the saved version.
        CompletableFuture<Snapshot> after = sync.save(player, SaveCause.ADMIN, "panel: " + who);
        // The save made before the change is pinned so it can be gone back to; a failure to save
        // or pin it is kept as a value and reported in the answer.
        CompletableFuture<Before> kept = before
                .thenCompose(b -> sync.store().pin(player.m_20148_(), b.version(), true)
                        .handle((ok, e) -> new Before(b.version(), e == null && Boolean.TRUE.equals(ok),
                                e == null ? "not found" : reason(e))))
                .exceptionally(t -> new Before(0, false, reason(t)));
        // A failed after-save becomes null instead of failing the answer: the live change has
        // already been made, so the result is still OK.
        return after.handle((a, e) -> e == null ? a : null).thenCombine(kept, (a, b) -> {
            // The version is checked for > 0 because 0 marks a pre-edit save that never happened.
            String undo = b.pinned()
                    ? " The state before is v" + b.version() + " (pinned)."
                    : b.version() > 0
                    ? " The state before is v" + b.version() + " but could not be pinned (" + b.problem() + ")."
                    : " The state before could not be saved (" + b.problem() + ").";
            // The edit version is 0 here, and the undo version is filled in only when it was
            // really pinned.
            if (a == null) {
                return new EditResult(EditResult.Outcome.OK, line + " It could not be saved yet; it is saved with "
                        + name + "'s next save." + undo, 0, b.pinned() ? b.version() : 0, serverId());
            }
            return new EditResult(EditResult.Outcome.OK, line + " Saved as v" + a.version() + "." + undo,
                    a.version(), b.pinned() ? b.version() : 0, serverId());
        });
    }

    /** What the pre-edit state came to: its version, and whether it is pinned. */
    private record Before(long version, boolean pinned, String problem) {}

    /**
     * Called only from edit's OfflineWrite path, after sync was checked non-null.
     */
    private CompletableFuture<EditResult> offline(UUID id, String name, long expectedVersion,
                                                  Edit change, String who) {
        return sync.networkLatest(id).thenCompose(latest -> {
            if (latest.isEmpty()) {
                return CompletableFuture.completedFuture(result(EditResult.Outcome.FAILED,
                        name + " has no saved data to change."));
            }
            Snapshot from = latest.get();
            // Optimistic check: reading v7 and finding v8 refuses with "now v8, read v7" and
            // writes nothing.
            if (from.version() != expectedVersion) {
                return CompletableFuture.completedFuture(result(EditResult.Outcome.CHANGED, name + "'s data"
                        + " changed since it was read (now v" + from.version() + ", read v" + expectedVersion + ");"
                        + " read it again."));
            }
            // Decoding, planning and committing run on the main executor; an exception thrown
            // there fails the future and edit reports it as FAILED.
            return onMain(() -> {
                CompoundTag root = PlayerSnapshotCodec.decode(from.data());
                Map<String, SnapshotItems.Area> areas = SnapshotItems.areas(root);
                SnapshotItems.Area area = areas.get(change.area());
                String module = SnapshotItems.vanillaModule(change.area());
                if (area == null && module != null) {
                    // Its section is missing from this save: planning on an empty area here would
                    // let the save below wipe what it held.
                    return CompletableFuture.completedFuture(result(EditResult.Outcome.FAILED, name
                            + "'s saved data has no " + module + " section (it failed to save);"
                            + " nothing was changed."));
                }
                // A linked area is read-only here, as in the live path.
                boolean linked = SnapshotItems.places(areas).linked().contains(change.area());
                // A null area reaches the planner only when no module is named for it, and the
                // planner then answers CHANGED.
                Planner.Plan plan = Planner.plan(change.area(), area == null ? null : area.view(),
                        !linked && SnapshotItems.addable(change.area(), false), !linked, change,
                        s -> SnapshotItems.carriesTotem(s, areas));
                if (plan.refused() != null) return CompletableFuture.completedFuture(result(plan.refused(), plan.message()));
                // Reached only when the plan was accepted, which requires a non-null view, so area
                // is not null here; the writes land in the decoded tag.
                plan.commit(area.view());
                byte[] data = PlayerSnapshotCodec.encode(PlayerSnapshotCodec.withNote(root, "panel: " + who));
                // Stored under the server id of the snapshot it was edited from; then the version
                // it started from is pinned so it can be gone back to.
                return sync.store().save(id, from.serverId(), SaveCause.ADMIN, data)
                        .thenCompose(saved -> sync.store().pin(id, from.version(), true)
                                .handle((ok, e) -> {
                                    // Logged inside handle so the change is recorded whether or
                                    // not the pin worked.
                                    BSPInventorySync.LOGGER.info("BSP-InventorySync: panel: {} changed {}'s saved"
                                                    + " items (v{} to v{}): {}", who, name, from.version(),
                                            saved.version(), plan.message());
                                    // A pin that answers false is reported as "not found"; neither
                                    // case fails the edit, which is already stored.
                                    boolean pinned = e == null && Boolean.TRUE.equals(ok);
                                    String undo = pinned
                                            ? "the state before is v" + from.version() + " (pinned)"
                                            : "the state before is v" + from.version() + " but could not be pinned ("
                                            + (e == null ? "not found" : reason(e)) + ")";
                                    // Carries the new version, and the pinned old version only
                                    // when the pin succeeded (0 otherwise).
                                    return new EditResult(EditResult.Outcome.OK,
                                            "Changed " + name + "'s saved items: " + plan.message() + ". Saved as v"
                                                    + saved.version() + "; " + undo + ". They get it at their"
                                                    + " next login.", saved.version(), pinned ? from.version() : 0,
                                            serverId());
                                }));
            });
        });
    }

    /** Saves the online player's items to the sync; 0 when there is no sync or they are not settled. */
    public CompletableFuture<Long> saveNow(ServerPlayer player) {
        // No sync or an unsettled player means no save; 0 stands for "nothing saved".
        if (sync == null || !settled(player.m_20148_())) return CompletableFuture.completedFuture(0L);
        // Only the answer is moved onto the main executor; the save itself is requested on the
        // calling thread.
        return toMain(sync.save(player, SaveCause.ADMIN).thenApply(Snapshot::version));
    }

    /** Whether this player's data is no longer being synced in and the sync counts them as settled. */
    private boolean settled(UUID id) {
        // The static isSyncing check applies even when this server has no sync.
        return !SyncService.isSyncing(id) && (sync == null || sync.settled(id));
    }

    private String serverId() {
        // An empty id when the sync is off.
        return sync == null ? "" : sync.serverId();
    }

    /**
     * The live player's name first, then the server's profile cache, and the UUID text when
     * neither knows them.
     */
    private String name(UUID id) {
        ServerPlayer p = here.apply(id);
        if (p != null) return p.m_36316_().getName();
        GameProfileCache cache = server.m_129927_();
        return cache == null ? id.toString()
                : cache.m_11002_(id).map(GameProfile::getName).orElse(id.toString());
    }

    /**
     * Refusals and failures carry no versions, so both are 0.
     */
    private EditResult result(EditResult.Outcome outcome, String message) {
        return new EditResult(outcome, message, 0, 0, serverId());
    }

    private CompletableFuture<EditResult> done(EditResult.Outcome outcome, String message) {
        return CompletableFuture.completedFuture(result(outcome, message));
    }

    /** The reason worth showing: staff read it on a panel. */
    private static String reason(Throwable t) {
        // Only one layer of CompletionException is unwrapped, and only when it has a cause.
        Throwable c = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
        if (c instanceof TimeoutException) return "the database did not answer in time";
        // Falls back to the exception's own text when it has no message.
        return c.getMessage() == null ? c.toString() : c.getMessage();
    }

    /**
     * Passes on f's value or error unchanged; only the thread that sees it changes, to the main
     * executor.
     */
    private <T> CompletableFuture<T> toMain(CompletableFuture<T> f) {
        CompletableFuture<T> out = new CompletableFuture<>();
        f.whenComplete((v, e) -> main.execute(() -> {
            if (e != null) out.completeExceptionally(e);
            else out.complete(v);
        }));
        return out;
    }

    /**
     * Runs step on the main executor. Anything step throws fails the returned future rather than
     * being lost in the executor. The step's own future is relayed on whatever thread completes
     * it, which is why callers also wrap the result in toMain.
     */
    private <T> CompletableFuture<T> onMain(Supplier<CompletableFuture<T>> step) {
        CompletableFuture<T> out = new CompletableFuture<>();
        main.execute(() -> {
            try {
                step.get().whenComplete((v, e) -> {
                    if (e != null) out.completeExceptionally(e);
                    else out.complete(v);
                });
            } catch (Throwable t) {
                out.completeExceptionally(t);
            }
        });
        return out;
    }
}
