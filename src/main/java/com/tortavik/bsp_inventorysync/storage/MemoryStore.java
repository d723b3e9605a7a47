/*
 * Keeps every stored record in concurrent maps in memory and answers each call with an
 * already-completed future, or with a failed one once the store is closed. Each player's snapshots
 * sit in a version-ordered map guarded by locking that player's row object. Presence changes use
 * the map's atomic compute methods, so a claim and a release for one player cannot interleave.
 * Graves are handed to a separate table, and time comes from an injectable clock so tests can fix
 * "now".
 */
package com.tortavik.bsp_inventorysync.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * The whole store kept in the server's memory. Nothing survives a restart.
 */
public final class MemoryStore implements SyncStore {

    /**
     * Versions come from nextVersion, which starts at 1 and only increments, so a deleted version
     * number is never handed out again; every read or write of an instance happens while
     * synchronized on it.
     */
    private static final class PlayerRows {
        long nextVersion = 1;
        final TreeMap<Long, Snapshot> snapshots = new TreeMap<>();
    }

    /**
     * A record gives equality on both kind and key, so the same pair always finds the same map
     * entry.
     */
    private record ExtraKey(String kind, UUID key) {
    }

    private final Map<UUID, PlayerRows> players = new ConcurrentHashMap<>();
    private final Map<UUID, Presence> presence = new ConcurrentHashMap<>();
    private final Map<ExtraKey, byte[]> extras = new ConcurrentHashMap<>();
    private final Map<Long, Give> gives = new ConcurrentHashMap<>();
    /**
     * Give ids start at 1 and come from getAndIncrement, so they grow in insertion order.
     */
    private final AtomicLong nextGive = new AtomicLong(1);
    private final GraveTable graves = new GraveTable();
    private final LongSupplier clock;
    /**
     * Volatile so a close on one thread is seen by calls on any other.
     */
    private volatile boolean closed;

    public MemoryStore() {
        this(System::currentTimeMillis);
    }

    /** @param clock source of "now" in unix millis */
    public MemoryStore(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Only save creates rows; the reading methods use get so that asking about an unknown player
     * leaves no empty row behind.
     */
    private PlayerRows rows(UUID player) {
        return players.computeIfAbsent(player, k -> new PlayerRows());
    }

    /**
     * Every result goes through here, so once closed each call completes exceptionally with
     * IllegalStateException instead of returning its value.
     */
    private <T> CompletableFuture<T> done(T value) {
        if (closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("store closed"));
        }
        return CompletableFuture.completedFuture(value);
    }

    @Override
    public CompletableFuture<Snapshot> save(UUID player, String serverId, SaveCause cause, byte[] data) {
        PlayerRows r = rows(player);
        Snapshot s;
        // The lock makes taking the version and storing the row one step, so two concurrent saves
        // for one player get distinct, increasing versions.
        synchronized (r) {
            s = new Snapshot(player, r.nextVersion++, serverId, clock.getAsLong(), cause, false, data);
            r.snapshots.put(s.version(), s);
        }
        return done(s);
    }

    @Override
    public CompletableFuture<Snapshot> saveWithGraves(UUID player, String serverId, SaveCause cause,
                                                      byte[] data, List<Grave> newGraves) {
        // Checked here so a closed store takes no graves; the graves are then added before the
        // snapshot, as two separate steps.
        if (closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("store closed"));
        }
        newGraves.forEach(graves::add);
        return save(player, serverId, cause, data);
    }

    @Override
    public CompletableFuture<Optional<Snapshot>> latest(UUID player) {
        PlayerRows r = players.get(player);
        if (r == null) return done(Optional.empty());
        synchronized (r) {
            // The map is keyed by version, so its last entry is the newest snapshot.
            Map.Entry<Long, Snapshot> last = r.snapshots.lastEntry();
            return done(last == null ? Optional.empty() : Optional.of(last.getValue()));
        }
    }

    @Override
    public CompletableFuture<Optional<Snapshot>> snapshot(UUID player, long version) {
        PlayerRows r = players.get(player);
        if (r == null) return done(Optional.empty());
        synchronized (r) {
            return done(Optional.ofNullable(r.snapshots.get(version)));
        }
    }

    @Override
    public CompletableFuture<List<Snapshot>> history(UUID player) {
        PlayerRows r = players.get(player);
        if (r == null) return done(List.of());
        synchronized (r) {
            // The descending view gives newest first, and the copy keeps the returned list apart
            // from later changes to the map.
            return done(new ArrayList<>(r.snapshots.descendingMap().values()));
        }
    }

    @Override
    public CompletableFuture<Boolean> pin(UUID player, long version, boolean pinned) {
        PlayerRows r = players.get(player);
        if (r == null) return done(false);
        synchronized (r) {
            Snapshot s = r.snapshots.get(version);
            if (s == null) return done(false);
            // The stored row is replaced with the copy that withPinned returns.
            r.snapshots.put(version, s.withPinned(pinned));
            return done(true);
        }
    }

    @Override
    public CompletableFuture<Boolean> delete(UUID player, long version) {
        PlayerRows r = players.get(player);
        if (r == null) return done(false);
        synchronized (r) {
            return done(r.snapshots.remove(version) != null);
        }
    }

    @Override
    public CompletableFuture<Integer> prune(UUID player, int keep) {
        PlayerRows r = players.get(player);
        if (r == null) return done(0);
        synchronized (r) {
            if (r.snapshots.isEmpty()) return done(0);
            // Example: versions 1 to 5 with 2 pinned and keep 2: latest is 5, unpinned holds 1, 3
            // and 4, kept is 1, so excess is 3 + 1 - 2 = 2 and versions 1 and 3 go, leaving 2, 4
            // and 5.
            long latest = r.snapshots.lastKey();
            List<Snapshot> unpinned = new ArrayList<>();
            for (Snapshot s : r.snapshots.values()) {
                if (!s.pinned() && s.version() != latest) unpinned.add(s);
            }
            // The newest counts toward keep when it is unpinned, but it is never removed: only
            // older unpinned versions are dropped.
            int kept = r.snapshots.get(latest).pinned() ? 0 : 1;
            // A negative keep counts as 0; even then only the older unpinned list is removed from,
            // so the newest survives.
            int excess = unpinned.size() + kept - Math.max(keep, 0);
            if (excess <= 0) return done(0);
            // Sorting by version makes removal start from the oldest.
            unpinned.sort(java.util.Comparator.comparingLong(Snapshot::version));
            int removed = 0;
            for (Snapshot s : unpinned) {
                if (removed >= excess) break;
                r.snapshots.remove(s.version());
                removed++;
            }
            return done(removed);
        }
    }

    @Override
    public CompletableFuture<Optional<Presence>> presence(UUID player) {
        return done(Optional.ofNullable(presence.get(player)));
    }

    @Override
    public CompletableFuture<Void> setPresence(UUID player, String serverId, boolean online) {
        if (online) {
            presence.put(player, new Presence(player, true, serverId, clock.getAsLong()));
        } else {
            // Going offline only rewrites a row owned by the same server; another server's row, or
            // no row at all, is left as it is.
            presence.computeIfPresent(player, (k, cur) -> cur.serverId().equals(serverId)
                    ? new Presence(player, false, serverId, clock.getAsLong()) : cur);
        }
        return done(null);
    }

    @Override
    public CompletableFuture<Presence> claim(UUID player, String serverId) {
        long now = clock.getAsLong();
        // The whole check-and-set runs inside compute, so it is atomic per player: with no row, an
        // offline row or a row of this server, a fresh online row is written; otherwise the other
        // server's row comes back unchanged, and the caller tells the cases apart by its serverId.
        return done(presence.compute(player, (k, cur) ->
                cur == null || !cur.online() || cur.serverId().equals(serverId)
                        ? new Presence(player, true, serverId, now) : cur));
    }

    @Override
    public CompletableFuture<Integer> clearPresence(String serverId) {
        int n = 0;
        long now = clock.getAsLong();
        for (Map.Entry<UUID, Presence> e : presence.entrySet()) {
            Presence p = e.getValue();
            if (p.online() && p.serverId().equals(serverId)) {
                // setValue writes through to the concurrent map.
                e.setValue(new Presence(p.player(), false, serverId, now));
                n++;
            }
        }
        return done(n);
    }

    @Override
    public CompletableFuture<Optional<byte[]>> extra(String kind, UUID key) {
        byte[] b = extras.get(new ExtraKey(kind, key));
        // Copies on the way out, as putExtra copies on the way in, so callers never share the
        // stored array.
        return done(b == null ? Optional.empty() : Optional.of(b.clone()));
    }

    @Override
    public CompletableFuture<Void> putExtra(String kind, UUID key, byte[] data) {
        extras.put(new ExtraKey(kind, key), data.clone());
        return done(null);
    }

    @Override
    public CompletableFuture<Boolean> deleteExtra(String kind, UUID key) {
        return done(extras.remove(new ExtraKey(kind, key)) != null);
    }

    @Override
    public CompletableFuture<List<UUID>> extraKeys(String kind) {
        // Scans every stored key; the order of the result follows the map and is not sorted.
        return done(extras.keySet().stream()
                .filter(k -> k.kind().equals(kind))
                .map(ExtraKey::key).toList());
    }

    @Override
    public CompletableFuture<Give> addGive(UUID player, byte[] item, String by) {
        // The item bytes are copied so later changes by the caller do not reach the stored give.
        Give g = new Give(nextGive.getAndIncrement(), player, item.clone(), by, clock.getAsLong());
        gives.put(g.id(), g);
        return done(g);
    }

    @Override
    public CompletableFuture<List<Give>> gives(Collection<UUID> players) {
        // Sorting by id puts the oldest give first, since ids only grow.
        return done(gives.values().stream()
                .filter(g -> players.contains(g.player()))
                .sorted(java.util.Comparator.comparingLong(Give::id))
                .toList());
    }

    @Override
    public CompletableFuture<List<Give>> allGives() {
        return done(gives.values().stream()
                .sorted(java.util.Comparator.comparingLong(Give::id))
                .toList());
    }

    @Override
    public CompletableFuture<Boolean> takeGive(long id) {
        return done(gives.remove(id) != null);
    }

    @Override
    public CompletableFuture<Boolean> addGrave(Grave grave) {
        return done(graves.add(grave));
    }

    @Override
    public CompletableFuture<Optional<Grave>> grave(UUID id) {
        return done(graves.get(id));
    }

    @Override
    public CompletableFuture<List<Grave>> graves(UUID owner) {
        return done(graves.of(owner));
    }

    @Override
    public CompletableFuture<Boolean> updateGrave(Grave grave) {
        return done(graves.update(grave));
    }

    @Override
    public CompletableFuture<Boolean> deleteGrave(UUID id, long revision) {
        return done(graves.delete(id, revision));
    }

    @Override
    public CompletableFuture<List<Grave>> gravesTouchedBefore(long before, int limit) {
        return done(graves.touchedBefore(before, limit));
    }

    /** number of stored graves */
    public int graveCount() {
        return graves.size();
    }

    @Override
    public CompletableFuture<Boolean> ping() {
        // After close, done already fails, so the caller sees a failed future rather than false.
        return done(!closed);
    }

    @Override
    public void close() {
        // Only the flag changes; the maps keep their contents, and calls that change data still
        // change them before their result fails.
        closed = true;
    }

    /** number of players with at least one snapshot */
    public int playerCount() {
        // Rows emptied by delete or prune stay in the map, so each row is checked under its lock
        // and only rows that still hold a snapshot are counted.
        return (int) players.values().stream().filter(r -> {
            synchronized (r) {
                return !r.snapshots.isEmpty();
            }
        }).count();
    }
}
