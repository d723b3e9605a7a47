package com.tortavik.bsp_inventorysync.sync;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.storage.Presence;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs a change to an offline player's stored data under a presence claim, so no other server takes
 * the player while the change runs.
 * <p>
 * The claim, the work and the release share one tracked future so {@link SyncService#shutdown} can
 * wait for all three; the caller's copy fails after twice the store timeout.
 */
public final class OfflineWrite {
    private OfflineWrite() {
    }

    /**
     * Runs the work once this server holds the player's claim, and releases the claim once the
     * work finishes.
     *
     * @param busy        answers when a write for the player is already running here
     * @param onElsewhere answers instead of the action when another server holds the player online
     * @param action      the change itself
     */
    public static <T> CompletableFuture<T> run(SyncService sync, UUID player,
                                               Supplier<CompletableFuture<T>> busy,
                                               Function<Presence, CompletableFuture<T>> onElsewhere,
                                               Supplier<CompletableFuture<T>> action) {
        // Only one write per player runs on this server at a time. The busy path returns before
        // anything is tracked, so it needs no endWrite.
        if (!sync.tryBeginWrite(player)) {
            return busy.get();
        }
        var serverId = sync.serverId();
        CompletableFuture<T> out;
        try {
            // handle, so a failed claim still releases the player.
            out = sync.store().claim(player, serverId).handle((held, claimError) -> {
                        if (claimError != null) {
                            return released(sync, player, CompletableFuture.<T>failedFuture(claimError));
                        }
                        // No release on this path, because the row belongs to the other server.
                        if (!held.online() || !held.serverId().equals(serverId)) {
                            // Another server holds the player; this server claimed nothing.
                            return onElsewhere.apply(held);
                        }
                        CompletableFuture<T> done;
                        try {
                            // A synchronous throw becomes a failed future, so the claim is still
                            // released.
                            done = action.get();
                        } catch (RuntimeException e) {
                            done = CompletableFuture.failedFuture(e);
                        }
                        return released(sync, player, done);
                    })
                    .thenCompose(Function.identity());
        } catch (RuntimeException e) {
            // claim threw instead of returning a future.
            out = released(sync, player, CompletableFuture.failedFuture(e));
        }
        // endWrite runs only after the release finished, so a new write cannot claim before this
        // one lets go.
        var tracked = out.whenComplete((r, error) -> sync.endWrite(player));
        // The uncapped future is tracked, so shutdown still waits for the release after the
        // caller's copy timed out.
        sync.track(tracked);
        // The timeout goes on a copy, so it never completes the tracked future. Example: a store
        // timeout of 5000 ms gives the caller 10000 ms.
        return tracked.copy().orTimeout(2L * sync.storeTimeoutMs(), TimeUnit.MILLISECONDS);
    }

    /**
     * Releases the claim once the work finished, logging a failed release, then completes with the
     * work's own outcome.
     */
    private static <T> CompletableFuture<T> released(SyncService sync, UUID player, CompletableFuture<T> done) {
        // The release runs after success and failure alike. A failed release is only logged, and
        // the work's own value or error is passed on.
        return done.handle((value, error) -> sync.store().setPresence(player, sync.serverId(), false)
                .handle((ignored, releaseError) -> {
                    if (releaseError != null) {
                        BSPInventorySync.LOGGER.warn(
                                "BSP-InventorySync: releasing {} after an offline change failed: {}; other"
                                        + " servers wait for them until this server restarts or the arrival"
                                        + " times out",
                                player, releaseError.toString());
                    }
                    // The cast gives handle a Void result for the null.
                    return (Void) null;
                })
                .thenCompose(ignored -> error == null
                        ? CompletableFuture.completedFuture(value)
                        : CompletableFuture.<T>failedFuture(error))).thenCompose(Function.identity());
    }
}
