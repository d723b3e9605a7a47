package com.tortavik.bsp_inventorysync.storage;

import com.tortavik.bsp_inventorysync.BSPInventorySync;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Redis in front of a durable backend. The backend stays the truth; Redis
 * caches who and where a player is, which players this server holds, and the
 * newest snapshot of each player.
 *
 * <p>A failed Redis operation turns into a cache miss rather than a failed
 * operation: reads fall back to the backend and writes still reach it.
 *
 * <p>A cached snapshot is used only when its version is not older than the
 * version the backend reports; otherwise it is deleted and the backend's
 * snapshot is returned. {@code claim()} is always decided by the backend.
 *
 * <p>Key layout: {@code bsp_is:<cluster>:snap:<player>},
 * {@code bsp_is:<cluster>:presence:<player>},
 * {@code bsp_is:<cluster>:held:<server>}.
 */
public final class FastStore implements SyncStore {

    /** The durable backend this wraps. */
    private final SyncStore inner;
    private final RedisClient redis;
    private final String prefix;
    private final long snapshotTtlMs;

    public FastStore(SyncStore inner, RedisClient redis, String cluster, long snapshotTtlMs) {
        this.inner = inner;
        this.redis = redis;
        // The cluster name scopes every key, so clusters sharing one Redis never read each other's
        // rows. For example, cluster "main" gives the prefix "bsp_is:main:".
        this.prefix = "bsp_is:" + cluster + ":";
        this.snapshotTtlMs = snapshotTtlMs;
    }

    /** The durable backend. */
    public SyncStore inner() {
        return inner;
    }

    /** The Redis client. */
    public RedisClient redis() {
        return redis;
    }

    public String presenceKey(UUID player) {
        return prefix + "presence:" + player;
    }

    public String heldKey(String serverId) {
        return prefix + "held:" + serverId;
    }

    public String snapshotKey(UUID player) {
        return prefix + "snap:" + player;
    }

    /** Turns a failed cache operation into a null result. */
    private static <T> CompletableFuture<T> quiet(CompletableFuture<T> f) {
        // Every cache failure becomes null, and each caller treats null as a miss. decode and
        // decodePresence return empty for null, and clearPresence skips a null member set.
        return f.exceptionally(t -> null);
    }

    // -- warm snapshots ----------------------------------------------------

    /**
     * The cached copy of a player's newest snapshot.
     *
     * <p>Layout: three header lines (version, server, savedAt), the cause id,
     * a line holding {@code 1} when the snapshot was pinned, then the raw
     * snapshot bytes.
     */
    static byte[] encode(Snapshot s) {
        // The five header lines are each ended by '\n'. Only those five are split off when
        // reading, so the snapshot data after them may itself contain newlines. For example,
        // version 7 on server "s1" saved at 1000, unpinned, starts "7\ns1\n1000\n" + cause id +
        // "\n0\n".
        String header = s.version() + "\n"
                + s.serverId() + "\n"
                + s.savedAt() + "\n"
                + s.cause().id() + "\n"
                + (s.pinned() ? 1 : 0) + "\n";
        byte[] h = header.getBytes(StandardCharsets.UTF_8);
        byte[] data = s.data();
        ByteArrayOutputStream out = new ByteArrayOutputStream(h.length + data.length);
        out.writeBytes(h);
        out.writeBytes(data);
        return out.toByteArray();
    }

    /**
     * Decodes a cached snapshot, or empty when there is none or the bytes are
     * garbage. A corrupt cache is never a read failure: the caller falls back to
     * the database.
     */
    static Optional<Snapshot> decode(UUID player, byte[] raw) {
        if (raw == null) return Optional.empty();
        try {
            int pos = 0;
            // Exactly five header fields are read. Whatever follows the fifth newline is data,
            // untouched.
            String[] fields = new String[5];
            for (int i = 0; i < fields.length; i++) {
                int nl = pos;
                while (nl < raw.length && raw[nl] != '\n') nl++;
                // Bytes that end before the fifth newline are a truncated entry and count as a
                // miss.
                if (nl >= raw.length) return Optional.empty();
                fields[i] = new String(raw, pos, nl - pos, StandardCharsets.UTF_8);
                pos = nl + 1;
            }
            // Zero-length data is valid here, when the bytes end right after the fifth newline.
            byte[] data = new byte[raw.length - pos];
            System.arraycopy(raw, pos, data, 0, data.length);
            return Optional.of(new Snapshot(
                    player,
                    Long.parseLong(fields[0]),
                    fields[1],
                    Long.parseLong(fields[2]),
                    SaveCause.byId(fields[3]),
                    "1".equals(fields[4]),
                    data));
        } catch (RuntimeException e) {
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: a cached snapshot of {} could not be read; using the database",
                    player);
            return Optional.empty();
        }
    }

    // -- snapshots ----------------------------------------------------------

    @Override
    public CompletableFuture<Snapshot> save(UUID player, String serverId, SaveCause cause, byte[] data) {
        return cached(player, inner.save(player, serverId, cause, data));
    }

    @Override
    public CompletableFuture<Snapshot> saveWithGraves(UUID player, String serverId, SaveCause cause,
            byte[] data, List<Grave> graves) {
        return cached(player, inner.saveWithGraves(player, serverId, cause, data, graves));
    }

    /**
     * Caches the snapshot just written. A failed SET deletes the cached copy
     * instead, so the next read misses rather than returning an older snapshot.
     */
    private CompletableFuture<Snapshot> cached(UUID player, CompletableFuture<Snapshot> saved) {
        // The cache is written only after the backend save succeeds. A failed backend save fails
        // the result and leaves the cache as it was.
        return saved.thenCompose(snapshot -> redis
                .set(snapshotKey(player), encode(snapshot), snapshotTtlMs)
                .handle((v, error) -> {
                    if (error != null) {
                        // A failed DEL is swallowed as well. The saved snapshot is returned
                        // whatever happens to the cache.
                        return quiet(redis.del(snapshotKey(player))).thenApply(x -> snapshot);
                    }
                    return CompletableFuture.completedFuture(snapshot);
                })
                .thenCompose(f -> f));
    }

    @Override
    public CompletableFuture<Optional<Snapshot>> latest(UUID player) {
        // The durable version is requested before the cached copy is read.
        CompletableFuture<Long> newest = inner.latestVersion(player);
        return quiet(redis.get(snapshotKey(player))).thenCompose(raw -> {
            Optional<Snapshot> cached = decode(player, raw);
            if (cached.isEmpty()) {
                return inner.latest(player);
            }
            return newest.<CompletableFuture<Optional<Snapshot>>>handle((version, error) -> {
                // Only a strictly older cached version is dropped; an equal one is served. If the
                // backend version lookup fails, the cached copy is used as is.
                if (error == null && cached.get().version() < version) {
                    // The cache is behind the database: drop it and read the truth.
                    BSPInventorySync.LOGGER.warn("BSP-InventorySync: the cached snapshot of {} was v{} but the "
                            + "database has v{}; using the database",
                            player, cached.get().version(), version);
                    // The stale entry is removed before reading the backend, so the next read
                    // misses instead of finding it again.
                    return quiet(redis.del(snapshotKey(player))).thenCompose(x -> inner.latest(player));
                }
                return CompletableFuture.completedFuture(cached);
            }).thenCompose(f -> f);
        });
    }

    @Override
    public CompletableFuture<Optional<Snapshot>> snapshot(UUID player, long version) {
        return inner.snapshot(player, version);
    }

    @Override
    public CompletableFuture<List<Snapshot>> history(UUID player) {
        return inner.history(player);
    }

    @Override
    public CompletableFuture<Boolean> pin(UUID player, long version, boolean pinned) {
        return inner.pin(player, version, pinned).thenCompose(changed ->
                quiet(redis.del(snapshotKey(player))).thenApply(v -> changed));
    }

    @Override
    public CompletableFuture<Boolean> delete(UUID player, long version) {
        // The cached copy is dropped after every delete, whether or not it removed anything and
        // whichever version it was. The next latest() reads the backend.
        return inner.delete(player, version).thenCompose(deleted ->
                quiet(redis.del(snapshotKey(player))).thenApply(v -> deleted));
    }

    @Override
    public CompletableFuture<Integer> prune(UUID player, int keep) {
        return inner.prune(player, keep);
    }

    // -- presence -----------------------------------------------------------

    /** One presence row per player: {@code 1|<serverId>|<sinceMillis>} / {@code 0|...}. */
    static Optional<Presence> decodePresence(UUID player, byte[] raw) {
        if (raw == null) return Optional.empty();
        // Splitting with a limit of 3 yields at most three parts. Fewer than three is treated as a
        // miss.
        String[] parts = new String(raw, StandardCharsets.UTF_8).split("\\|", 3);
        if (parts.length != 3) return Optional.empty();
        try {
            return Optional.of(new Presence(player, "1".equals(parts[0]), parts[1], Long.parseLong(parts[2])));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    static byte[] encodePresence(boolean online, String serverId, long since) {
        return ((online ? "1" : "0") + "|" + serverId + "|" + since).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public CompletableFuture<Optional<Presence>> presence(UUID player) {
        return quiet(redis.get(presenceKey(player))).thenCompose(raw -> {
            Optional<Presence> cached = decodePresence(player, raw);
            // A cached offline row ("0|...") is a hit too and is returned without asking the
            // backend.
            return cached.isPresent() ? CompletableFuture.completedFuture(cached) : inner.presence(player);
        });
    }

    @Override
    public CompletableFuture<Void> setPresence(UUID player, String serverId, boolean online) {
        long now = System.currentTimeMillis();
        // Going online writes the presence row, then adds the player to this server's held set.
        // Going offline releases the row, then removes the player from the set.
        CompletableFuture<Void> fast = online
                ? quiet(redis.set(presenceKey(player), encodePresence(true, serverId, now), 0))
                        .thenCompose(v -> quiet(redis.sadd(heldKey(serverId), player.toString())))
                        .thenApply(v -> null)
                : releaseIfHeld(player, serverId, now)
                        .thenCompose(v -> quiet(redis.srem(heldKey(serverId), player.toString()))
                                .thenApply(v2 -> null));
        // The backend write and the cache writes run at the same time. Every cache step is
        // quieted, so only a backend failure fails the result.
        return inner.setPresence(player, serverId, online)
                .thenCombine(fast, (a, b) -> null);
    }

    /**
     * Marks the player offline in the cache unless the cache already shows
     * them on another server.
     */
    private CompletableFuture<Void> releaseIfHeld(UUID player, String serverId, long now) {
        return quiet(redis.get(presenceKey(player))).thenCompose(raw -> {
            Optional<Presence> current = decodePresence(player, raw);
            // Another server has claimed the player since, so its online row must not be
            // overwritten. A miss or a row for this same server gets the offline row.
            if (current.isPresent() && !current.get().serverId().equals(serverId)) {
                return CompletableFuture.completedFuture(null);
            }
            return quiet(redis.set(presenceKey(player), encodePresence(false, serverId, now), 0)).thenApply(v -> null);
        });
    }

    @Override
    public CompletableFuture<Presence> claim(UUID player, String serverId) {
        // The backend decides the claim; the cache only mirrors a successful one.
        return inner.claim(player, serverId).thenCompose(p -> {
            // The cache mirrors only a claim the backend granted to this server, using the
            // backend's since. A refused claim leaves the cache untouched.
            if (p.online() && p.serverId().equals(serverId)) {
                return quiet(redis.set(presenceKey(player), encodePresence(true, serverId, p.since()), 0))
                        .thenCompose(v -> quiet(redis.sadd(heldKey(serverId), player.toString())))
                        .thenApply(v -> p);
            }
            return CompletableFuture.completedFuture(p);
        });
    }

    @Override
    public CompletableFuture<Integer> clearPresence(String serverId) {
        // Release every player in this server's held set whose cached presence
        // is still on this server, then drop the set.
        long now = System.currentTimeMillis();
        CompletableFuture<Void> fast = quiet(redis.smembers(heldKey(serverId)))
                .thenCompose(members -> {
                    CompletableFuture<?> all = CompletableFuture.completedFuture(null);
                    if (members != null) {
                        // Members that are not valid UUIDs are skipped.
                        for (String m : members) {
                            UUID player;
                            try {
                                player = UUID.fromString(m);
                            } catch (IllegalArgumentException e) {
                                continue;
                            }
                            // Releases are chained, so they run one after another. The held set is
                            // deleted only after all of them finish.
                            all = all.thenCompose(x -> releaseIfHeld(player, serverId, now));
                        }
                    }
                    return all.thenCompose(x -> quiet(redis.del(heldKey(serverId)))).thenApply(x -> null);
                });
        // The count comes from the backend. Cache results never change it.
        return inner.clearPresence(serverId).thenCombine(fast, (n, b) -> n);
    }

    // -- extras / gives / graves: no fast path, pure delegation -------------

    @Override
    public CompletableFuture<Optional<byte[]>> extra(String kind, UUID key) {
        return inner.extra(kind, key);
    }

    @Override
    public CompletableFuture<Void> putExtra(String kind, UUID key, byte[] data) {
        return inner.putExtra(kind, key, data);
    }

    @Override
    public CompletableFuture<Boolean> deleteExtra(String kind, UUID key) {
        return inner.deleteExtra(kind, key);
    }

    @Override
    public CompletableFuture<List<UUID>> extraKeys(String kind) {
        return inner.extraKeys(kind);
    }

    @Override
    public CompletableFuture<Give> addGive(UUID player, byte[] item, String by) {
        return inner.addGive(player, item, by);
    }

    @Override
    public CompletableFuture<List<Give>> allGives() {
        return inner.allGives();
    }

    @Override
    public CompletableFuture<List<Give>> gives(Collection<UUID> players) {
        return inner.gives(players);
    }

    @Override
    public CompletableFuture<Boolean> takeGive(long id) {
        return inner.takeGive(id);
    }

    @Override
    public CompletableFuture<Boolean> addGrave(Grave grave) {
        return inner.addGrave(grave);
    }

    @Override
    public CompletableFuture<Optional<Grave>> grave(UUID id) {
        return inner.grave(id);
    }

    @Override
    public CompletableFuture<List<Grave>> graves(UUID owner) {
        return inner.graves(owner);
    }

    @Override
    public CompletableFuture<Boolean> updateGrave(Grave grave) {
        return inner.updateGrave(grave);
    }

    @Override
    public CompletableFuture<Boolean> deleteGrave(UUID id, long revision) {
        return inner.deleteGrave(id, revision);
    }

    @Override
    public CompletableFuture<java.util.List<Grave>> gravesTouchedBefore(long before, int limit) {
        return inner.gravesTouchedBefore(before, limit);
    }

    @Override
    public CompletableFuture<java.util.List<Grave>> placedGraves(String serverId) {
        return inner.placedGraves(serverId);
    }

    @Override
    public CompletableFuture<Boolean> ping() {
        return inner.ping();
    }

    @Override
    public void close() {
        redis.close();
        inner.close();
    }
}
