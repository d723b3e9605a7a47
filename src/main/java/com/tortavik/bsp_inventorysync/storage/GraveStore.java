package com.tortavik.bsp_inventorysync.storage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** The grave operations of a store. */
public interface GraveStore {

    CompletableFuture<Boolean> addGrave(Grave grave);

    CompletableFuture<Optional<Grave>> grave(UUID id);

    CompletableFuture<List<Grave>> graves(UUID owner);

    /** Compare-and-set on {@link Grave#revision()}. */
    CompletableFuture<Boolean> updateGrave(Grave grave);

    CompletableFuture<Boolean> deleteGrave(UUID id, long revision);

    /** Graves touched before {@code before}, at most {@code limit} of them. */
    CompletableFuture<List<Grave>> gravesTouchedBefore(long before, int limit);

    /** Every placed, unarchived, non-empty grave that belongs to {@code serverId}. */
    default CompletableFuture<List<Grave>> placedGraves(String serverId) {
        // Loads every grave and filters in memory, so the cost grows with the total number of
        // graves. The comparison is strict, so a grave touched at Long.MAX_VALUE is left out.
        return gravesTouchedBefore(Long.MAX_VALUE, Integer.MAX_VALUE).thenApply(all -> all.stream()
                .filter(g -> g.placed() && !g.archived() && !g.empty()
                        && g.serverId().equals(serverId))
                .toList());
    }
}
