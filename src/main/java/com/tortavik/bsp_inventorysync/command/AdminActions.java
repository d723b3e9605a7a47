/*
 * Builds the reply lines for the sync admin commands: status, resync, dump, snapshots, restore,
 * pin and save. Most of them read from or write to the SyncService store and return a
 * CompletableFuture of lines, and they turn store errors into text with handle or exceptionally.
 * dump works synchronously on the live player and also writes an SNBT file. restore takes two
 * steps: it reads the version from the store, then applies it and resaves on the server thread
 * through server.execute, and it completes a separate future when the save settles. The age, size
 * and describe helpers format the snapshot rows that the snapshots command lists.
 */
package com.tortavik.bsp_inventorysync.command;

import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.compat.PlayerReset;
import com.tortavik.bsp_inventorysync.compat.SeasonReset;
import com.tortavik.bsp_inventorysync.data.Modules;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.storage.FastStore;
import com.tortavik.bsp_inventorysync.storage.JdbcStore;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The {@code /bsp} sync actions.
 *
 * <p>Most return their answer lines asynchronously, so a command
 * does not block the server tick waiting on the store. Actions
 * that change a player are done on the server thread.
 */
public final class AdminActions {
    /**
     * Static helpers only; nothing creates an instance.
     */
    private AdminActions() {
    }

    /** A coarse age such as {@code 2 h ago}. */
    static String age(long savedAt, long now) {
        // Turns milliseconds into whole seconds and clamps at zero, so a savedAt later than now
        // reads "0 s ago" rather than a negative age.
        long s = Math.max(0, (now - savedAt) / 1000);
        if (s < 90) {
            return s + " s ago";
        }
        // Under 90 s it shows seconds, under 90 min minutes, under 48 h hours, and days beyond
        // that; integer division truncates. For example, 7,200,000 ms is 7200 s, which is not
        // below 5400 but is below 172800, so it reads "2 h ago".
        if (s < 90 * 60) {
            return (s / 60) + " min ago";
        }
        if (s < 48 * 3600) {
            return (s / 3600) + " h ago";
        }
        return (s / 86400) + " d ago";
    }

    /**
     * Below 2048 the exact byte count is shown; otherwise KB with one decimal. Locale.ROOT keeps
     * the decimal point a '.' on any server locale. For example, 2047 gives "2047 B" and 319488
     * gives "312.0 KB".
     */
    static String size(int bytes) {
        return bytes < 2048
                ? bytes + " B"
                : String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
    }

    /** {@code v12  autosave  from survival  2 h ago  312 KB  pinned}. */
    static String describe(Snapshot s, long now) {
        // The fields are joined by two spaces, and the "pinned" suffix appears only for pinned
        // snapshots.
        return "v" + s.version()
                + "  " + s.cause().id()
                + "  from " + s.serverId()
                + "  " + age(s.savedAt(), now)
                + "  " + size(s.size())
                + (s.pinned() ? "  pinned" : "");
    }

    /**
     * A FastStore is described by recursing into its inner store and then appending its redis
     * status, so a layered store reads as "inner status; redis status". A store of any other type
     * falls back to its class's simple name.
     */
    private static String storeLine(SyncStore store) {
        if (store instanceof FastStore f) {
            return storeLine(f.inner()) + "; " + f.redis().status();
        }
        if (store instanceof JdbcStore j) {
            return j.status();
        }
        if (store instanceof MemoryStore m) {
            return "in-memory store (nothing shared), "
                    + m.playerCount() + " player(s)";
        }
        return store.getClass().getSimpleName();
    }

    /** {@code /bsp status}. Answers even while the store is down. */
    public static CompletableFuture<List<String>> status(
            SyncService service) {
        // Every line before the ping comes from the service's in-memory counters and settings, so
        // these lines are there even when the store is down.
        List<String> lines = new java.util.ArrayList<>();
        lines.add("BSP-InventorySync on \"" + service.serverId()
                + "\", api 2");
        lines.add("store: " + storeLine(service.store()));
        lines.add("waiting for their data: " + service.waiting()
                + "; auto-saves written " + service.writtenAutosaves()
                + ", skipped " + service.skippedAutosaves()
                + "; store timeouts " + service.storeTimeouts()
                + "; snapshots kept " + service.snapshotsKept());
        // The timeout is shown in whole seconds by integer division: 15000 ms shows "15 s", and
        // 1500 ms shows "1 s".
        lines.add("arrival: timeout "
                + service.policy().timeoutMs() / 1000 + " s, then "
                + (service.policy().kickOnTimeout() ? "kick" : "apply the last known"));
        StringBuilder modules = new StringBuilder();
        for (var m : Modules.all()) {
            // Only the first id gets an empty prefix, which gives "a, b, c" with no leading comma.
            modules.append(modules.length() == 0 ? "" : ", ").append(m.id());
        }
        lines.add("modules: " + modules);
        lines.add("BSP-Core: " + BspCore.sources());
        // Last, because it is the only part that waits on the store.
        return service.store().ping().handle((ok, error) -> {
            // handle receives either the ping result or its error, so a failed ping becomes a line
            // and the returned future still completes with the list; a false result reads "no
            // answer".
            lines.add("store ping: " + (error != null
                    ? "failed (" + error.getMessage() + ")"
                    : ok ? "ok" : "no answer"));
            return lines;
        });
    }

    /** {@code /bsp resync}: reload an online player from the shared latest. */
    public static CompletableFuture<List<String>> resync(
            SyncService service, ServerPlayer player) {
        // There are three outcomes: a read error, an empty Optional (the player has no snapshot
        // and nothing is applied), or an applied restore. The failed-modules and totems-kept
        // suffixes appear only when they are non-empty or non-zero.
        return service.restoreLatest(player).handle((restored, error) -> {
            if (error != null) {
                return List.of("could not read "
                        + player.m_36316_().getName() + "'s data: "
                        + error.getMessage());
            }
            if (restored.isEmpty()) {
                return List.of(player.m_36316_().getName()
                        + " has no snapshot; nothing applied");
            }
            var r = restored.get();
            return List.of("applied v" + r.version()
                    + " from " + r.sourceServer()
                    + " to " + player.m_36316_().getName()
                    + (r.modules().failed().isEmpty()
                    ? "" : "; failed modules: " + r.modules().failed())
                    + (r.totemsKept() > 0
                    ? "; totems kept: " + r.totemsKept() : ""));
        });
    }

    /**
     * {@code /bsp dump}: the size of the player's snapshot, per
     * module, and the snapshot written as SNBT to a file in the
     * world folder.
     */
    public static List<String> dump(MinecraftServer server,
                                    ServerPlayer player) {
        // Captures the player's current in-game state, not what the store holds. The reported
        // total is the size of the encoded form, while each module size below comes from rawSize,
        // so the per-module figures need not add up to the total.
        var snapshot = PlayerSnapshotCodec.capture(player);
        byte[] encoded = PlayerSnapshotCodec.encode(snapshot);
        List<String> lines = new java.util.ArrayList<>();
        // While isSyncing is true, the player's stored data has not arrived yet, so the capture is
        // the local copy and is flagged as stale.
        lines.add(player.m_36316_().getName() + ": "
                + size(encoded.length) + " compressed"
                + (com.tortavik.bsp_inventorysync.sync.SyncService
                .isSyncing(player.m_20148_())
                ? " (data still arriving: this is the stale local copy)"
                : ""));
        // "Modules" holds one compound per module id, and each one is measured separately.
        var modules = snapshot.m_128469_("Modules");
        for (String id : modules.m_128431_()) {
            lines.add("  " + id + ": "
                    + size(rawSize(modules.m_128469_(id))));
        }
        var failed = com.tortavik.bsp_inventorysync.data
                .PlayerSnapshotCodec.failedOnSave(snapshot);
        if (!failed.isEmpty()) {
            lines.add("  failed to save: " + failed);
        }
        try {
            // The dumps folder sits under the world root and is created if it is missing.
            var dir = server.m_129843_(LevelResource.f_78182_)
                    .resolve("bsp_inventorysync").resolve("dumps");
            java.nio.file.Files.createDirectories(dir);
            // The stamp is in local time with second resolution, so two dumps of the same player
            // within one second share a file name, and writeString's default options overwrite the
            // earlier file.
            String stamp = java.time.LocalDateTime.now().format(
                    java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            var file = dir.resolve(
                    player.m_36316_().getName() + "-" + stamp + ".snbt");
            java.nio.file.Files.writeString(file, snapshot.toString(),
                    java.nio.charset.StandardCharsets.UTF_8);
            lines.add("written to "
                    + server.m_129843_(LevelResource.f_78182_).relativize(file));
        } catch (java.io.IOException e) {
            // A write failure costs only the file line; the size lines are still returned, and the
            // exception is logged with its stack trace.
            lines.add("could not write the dump file: " + e.getMessage());
            com.tortavik.bsp_inventorysync.BSPInventorySync.LOGGER
                    .warn("BSP-InventorySync: dump file not written", e);
        }
        return lines;
    }

    /**
     * Measures a tag by writing it through a DataOutputStream into a byte buffer with no
     * compression stream in the chain and returning the byte count. It gives 0 if the write
     * throws.
     */
    private static int rawSize(net.minecraft.nbt.CompoundTag tag) {
        try {
            var out = new java.io.ByteArrayOutputStream();
            net.minecraft.nbt.NbtIo.m_128941_(tag,
                    new java.io.DataOutputStream(out));
            return out.size();
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    /** {@code /bsp snapshots}: the player's history. */
    public static CompletableFuture<List<String>> snapshots(
            SyncService service, UUID player, String name, long now) {
        // All rows share the same now, so their ages are consistent with each other.
        return service.store().history(player).handle((history, error) -> {
            if (error != null) {
                return List.of("could not read " + name
                        + "'s snapshots: " + error.getMessage());
            }
            if (history.isEmpty()) {
                return List.of(name + " has no snapshots");
            }
            List<String> lines = new java.util.ArrayList<>();
            lines.add(name + ": " + history.size() + " snapshot(s)");
            for (var s : history) {
                lines.add("  " + describe(s, now));
            }
            return lines;
        });
    }

    /**
     * {@code /bsp restore}: roll an online player back to a
     * snapshot version, then save the result to the store as
     * {@link SaveCause#ADMIN}.
     */
    public static CompletableFuture<List<String>> restore(
            SyncService service, MinecraftServer server,
            ServerPlayer player, long version) {
        // thenCompose links the store read to the future that the server-thread task completes, so
        // the caller's answer waits for both the apply and the resave.
        return service.store().snapshot(player.m_20148_(), version)
                .thenCompose(found -> {
                    // Read from the store, applied on the
                    // server thread together with the resave.
                    CompletableFuture<List<String>> out = new CompletableFuture<>();
                    server.execute(() -> {
                        try {
                            if (found.isEmpty()) {
                                out.complete(List.of(
                                        player.m_36316_().getName()
                                                + " has no snapshot v"
                                                + version));
                                return;
                            }
                            // The player's current reset stamps
                            // survive the roll back.
                            Long stamp = PlayerReset.stamp(player);
                            Integer season = SeasonReset.stamp(player);
                            // keep is handed to the restore and also run in the finally block, so
                            // the captured stamps are written back even if the restore throws.
                            Runnable keep = () -> {
                                PlayerReset.keepStamp(player, stamp);
                                SeasonReset.keepStamp(player, season);
                            };
                            SyncService.Restored restored;
                            try {
                                restored = service.restore(player,
                                        found.get(), false, keep);
                            } finally {
                                // Put the stamps back whatever the
                                // restore did.
                                keep.run();
                            }
                            // The version and source come from the restore result, while the cause
                            // comes from the snapshot found in the store.
                            String rolled = "rolled "
                                    + player.m_36316_().getName()
                                    + " back to v" + restored.version()
                                    + " (" + found.get().cause().id()
                                    + " from " + restored.sourceServer() + ")"
                                    + (restored.modules().failed().isEmpty()
                                    ? ""
                                    : "; failed modules: "
                                    + restored.modules().failed());
                            // Save the rolled-back state as a new
                            // version in the shared store.
                            service.save(player, SaveCause.ADMIN)
                                    .whenComplete((saved, error) -> out.complete(
                                    List.of(rolled
                                            + (error != null
                                            ? "; NOT saved yet ("
                                            + error.getMessage()
                                            + "): it will be lost if they switch "
                                            + "server before their next save"
                                            : "; saved as v"
                                            + saved.version()))));
                        } catch (Throwable t) {
                            // Any exception from the apply or from starting the save becomes the
                            // reply, so out is completed instead of being left pending.
                            out.complete(List.of("restore failed: " + t));
                        }
                    });
                    // exceptionally below covers a failed store read, which never reaches the
                    // server thread.
                    return out;
                })
                .exceptionally(error -> List.of(
                        "could not read the snapshot: "
                                + error.getMessage()));
    }

    /** {@code /bsp pin} / {@code unpin}. */
    public static CompletableFuture<List<String>> pin(
            SyncService service, UUID player, String name,
            long version, boolean pinned) {
        // A false result means the store has no such version, which is reported separately from a
        // store error.
        return service.store().pin(player, version, pinned)
                .handle((ok, error) -> {
                    if (error != null) {
                        return List.of("could not " + (pinned ? "pin" : "unpin")
                                + ": " + error.getMessage());
                    }
                    return List.of(ok
                            ? name + " v" + version
                            + (pinned ? " pinned; rotation keeps it" : " unpinned")
                            : name + " has no snapshot v" + version);
                });
    }

    /** {@code /bsp save}: save an online player now. */
    public static CompletableFuture<List<String>> save(
            SyncService service, ServerPlayer player) {
        // Forces an immediate ADMIN save and reports the new version and its stored size.
        return service.save(player, SaveCause.ADMIN)
                .handle((s, error) -> error != null
                        ? List.of("save failed: " + error.getMessage())
                        : List.of("saved " + player.m_36316_().getName()
                        + " as v" + s.version()
                        + " (" + size(s.size()) + ")"));
    }

    /** The online player with this id, or empty. */
    static Optional<ServerPlayer> online(MinecraftServer server, UUID id) {
        // ofNullable turns a failed lookup into an empty Optional rather than a null.
        return Optional.ofNullable(server.m_6846_().m_11259_(id));
    }
}
