package com.tortavik.bsp_inventorysync.storage;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Everything the sync needs from storage, as asynchronous operations.
 */
public interface SyncStore extends GraveStore {

    /** Stores the data as the player's next version. */
    CompletableFuture<Snapshot> save(UUID player, String serverId, SaveCause cause, byte[] data);

    /**
     * Stores a snapshot together with a batch of new grave records.
     */
    CompletableFuture<Snapshot> saveWithGraves(UUID player, String serverId,
                                               SaveCause cause, byte[] data, List<Grave> graves);

    /** Newest snapshot, or empty when the player has none. */
    CompletableFuture<Optional<Snapshot>> latest(UUID player);

    /** Version of {@link #latest}, 0 when there is none. */
    default CompletableFuture<Long> latestVersion(UUID player) {
        // MemoryStore numbers versions from 1, so there 0 never names a real snapshot.
        return latest(player).thenApply(s -> s.map(Snapshot::version).orElse(0L));
    }

    /** One specific snapshot, including its data. */
    CompletableFuture<Optional<Snapshot>> snapshot(UUID player, long version);

    /** Every snapshot of the player, newest first. */
    CompletableFuture<List<Snapshot>> history(UUID player);

    /**
     * Answers false when the player or that version does not exist.
     */
    CompletableFuture<Boolean> pin(UUID player, long version, boolean pinned);

    /**
     * Answers whether a snapshot was removed; the newest can be deleted too, unlike prune.
     */
    CompletableFuture<Boolean> delete(UUID player, long version);

    /**
     * Drops oldest unpinned snapshots until at most {@code keep} unpinned remain, always keeping
     * the newest. Returns how many were removed.
     */
    CompletableFuture<Integer> prune(UUID player, int keep);

    /**
     * Empty when no presence row was ever written for the player.
     */
    CompletableFuture<Optional<Presence>> presence(UUID player);

    /** Marks the player as online/offline on the given server. */
    CompletableFuture<Void> setPresence(UUID player, String serverId, boolean online);

    /**
     * Marks the player as online on the given server unless another server holds them online.
     * Returns the resulting row, or the other server's row it left alone.
     */
    CompletableFuture<Presence> claim(UUID player, String serverId);

    /**
     * Flips the given server's online players to offline, returning how many were flipped.
     */
    CompletableFuture<Integer> clearPresence(String serverId);

    /**
     * A small value stored under a kind and a key, outside any snapshot.
     */
    CompletableFuture<Optional<byte[]>> extra(String kind, UUID player);

    /**
     * Replaces any value already stored under the same kind and key.
     */
    CompletableFuture<Void> putExtra(String kind, UUID player, byte[] data);

    CompletableFuture<Boolean> deleteExtra(String kind, UUID player);

    /** The keys that have a value stored under {@code kind}. */
    CompletableFuture<List<UUID>> extraKeys(String kind);

    /**
     * Queues one item for the player and returns the pending give with its id. Ids only grow.
     */
    CompletableFuture<Give> addGive(UUID player, byte[] item, String by);

    /** The pending gives of any of the given players, oldest first. */
    CompletableFuture<List<Give>> gives(Collection<UUID> players);

    /** Every pending give, oldest first. */
    CompletableFuture<List<Give>> allGives();

    /**
     * Removes a give, returning whether it was still there.
     */
    CompletableFuture<Boolean> takeGive(long id);

    /** Answers true when the backend is usable. */
    CompletableFuture<Boolean> ping();

    /** Closes the store. */
    void close();
}
