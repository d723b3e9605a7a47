/*
 * Immutable grave row whose with-methods each return a copy with only the named fields changed and
 * every other field kept. The revision field is the compare-and-set token: only nextRevision
 * increases it, and no with-method changes it. empty and archived derive state from the stack
 * count, the xp and archivedAt.
 */
package com.tortavik.bsp_inventorysync.storage;

import java.util.UUID;

/** A stored grave. */
public record Grave(
        UUID id,
        UUID owner,
        String ownerName,
        String serverId,
        String dimension,
        int x, int y, int z,
        boolean placed,
        long diedAt,
        long touchedAt,
        /** Non-zero once archived. */
        long archivedAt,
        int xp, int stacks,
        /** Bumped on every update; used for compare-and-set. */
        long revision,
        byte[] data) {

    /**
     * Arguments come as stacks then xp but are passed in the record's xp, stacks order; the
     * revision stays unchanged.
     */
    public Grave withContents(int newStacks, int newXp, byte[] newData, long newTouchedAt) {
        return new Grave(id, owner, ownerName, serverId, dimension, x, y, z, placed, diedAt,
                newTouchedAt, archivedAt, newXp, newStacks, revision, newData);
    }

    public Grave withArchivedAt(long at) {
        return new Grave(id, owner, ownerName, serverId, dimension, x, y, z, placed, diedAt,
                touchedAt, at, xp, stacks, revision, data);
    }

    public Grave withPlaced(boolean nowPlaced) {
        return new Grave(id, owner, ownerName, serverId, dimension, x, y, z, nowPlaced, diedAt,
                touchedAt, archivedAt, xp, stacks, revision, data);
    }

    /** Moves the grave and marks it placed. */
    public Grave withPosition(int newX, int newY, int newZ) {
        return new Grave(id, owner, ownerName, serverId, dimension, newX, newY, newZ, true, diedAt,
                touchedAt, archivedAt, xp, stacks, revision, data);
    }

    /**
     * A store's update accepts this grave's current revision and saves the copy with revision + 1,
     * e.g. 3 becomes 4.
     */
    public Grave nextRevision() {
        return new Grave(id, owner, ownerName, serverId, dimension, x, y, z, placed, diedAt,
                touchedAt, archivedAt, xp, stacks, revision + 1, data);
    }

    /** Hands the grave to a new owner, unplaced and unarchived. */
    public Grave withOwner(UUID newOwner, String newOwnerName, long newTouchedAt) {
        // Passing 0L for archivedAt makes archived() false again, because archived() needs a value
        // above zero.
        return new Grave(id, newOwner, newOwnerName, serverId, dimension, x, y, z,
                false, diedAt, newTouchedAt, 0L,
                xp, stacks, revision, data);
    }

    public boolean empty() {
        return stacks <= 0 && xp <= 0;
    }

    public boolean archived() {
        return archivedAt > 0;
    }

    /**
     * A canonical UUID string starts with an 8-hex-digit group, so this returns exactly that first
     * group.
     */
    public String shortId() {
        return id.toString().substring(0, 8);
    }
}
