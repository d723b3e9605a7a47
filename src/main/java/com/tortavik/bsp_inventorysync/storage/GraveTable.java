/*
 * Keeps graves in memory keyed by id, and every method locks the table so each check-then-write
 * runs as one step. update and delete succeed only when the caller's revision equals the stored
 * one, and update saves the grave with that revision plus one. Example: stored revision 3; a copy
 * at revision 3 is saved as 4, and a second copy still at 3 then returns false.
 */
package com.tortavik.bsp_inventorysync.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Grave rows held in memory, with compare-and-set on
 * {@link Grave#revision()}.
 */
public final class GraveTable {

    /**
     * Insertion order fixes the iteration order of all(), and of of() before its sort.
     */
    private final Map<UUID, Grave> graves = new LinkedHashMap<>();

    public synchronized boolean add(Grave grave) {
        // A duplicate id leaves the existing grave in place and returns false.
        return graves.putIfAbsent(grave.id(), grave) == null;
    }

    public synchronized Optional<Grave> get(UUID id) {
        return Optional.ofNullable(graves.get(id));
    }

    public synchronized List<Grave> of(UUID owner) {
        List<Grave> out = new ArrayList<>();
        for (Grave g : graves.values()) {
            if (g.owner().equals(owner)) out.add(g);
        }
        // Newest death first.
        out.sort(Comparator.comparingLong(Grave::diedAt).reversed());
        return out;
    }

    public synchronized boolean update(Grave grave) {
        Grave now = graves.get(grave.id());
        if (now == null || now.revision() != grave.revision()) return false;
        graves.put(grave.id(), grave.nextRevision());
        return true;
    }

    public synchronized boolean delete(UUID id, long revision) {
        Grave now = graves.get(id);
        if (now == null || now.revision() != revision) return false;
        graves.remove(id);
        return true;
    }

    public synchronized List<Grave> touchedBefore(long before, int limit) {
        // Only touchedAt strictly below before counts, and a negative limit yields an empty list.
        return graves.values().stream()
                .filter(g -> g.touchedAt() < before)
                // Oldest first.
                .sorted(Comparator.comparingLong(Grave::touchedAt))
                .limit(Math.max(0, limit))
                .toList();
    }

    public synchronized Collection<Grave> all() {
        // Returns a snapshot copy, so callers iterate without holding the lock.
        return List.copyOf(graves.values());
    }

    public synchronized int size() {
        return graves.size();
    }

    /** Replaces every grave at once. */
    public synchronized void replaceAll(Collection<Grave> loaded) {
        graves.clear();
        // When ids repeat in loaded, the last one wins.
        for (Grave g : loaded) graves.put(g.id(), g);
    }
}
