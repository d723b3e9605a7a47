/*
 * Holds one immutable saved state: owner, version, source server, save time, SaveCause, pin flag
 * and a byte payload. The payload is copied on the way in and on the way out, so no outside array
 * can alter it. Equality and hashing cover every field and compare the payload by content.
 */
package com.tortavik.bsp_inventorysync.storage;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * One saved state of one player: its metadata plus an opaque payload this class never interprets.
 */
public final class Snapshot {
    private final UUID player;
    private final long version;
    private final String serverId;
    private final long savedAt;
    private final SaveCause cause;
    private final boolean pinned;
    private final byte[] data;

    public Snapshot(UUID player, long version, String serverId, long savedAt, SaveCause cause, boolean pinned,
                    byte[] data) {
        this.player = Objects.requireNonNull(player, "player");
        this.version = version;
        this.serverId = Objects.requireNonNull(serverId, "serverId");
        this.savedAt = savedAt;
        this.cause = Objects.requireNonNull(cause, "cause");
        this.pinned = pinned;
        // Cloning here means later edits to the caller's array do not change this snapshot.
        this.data = Objects.requireNonNull(data, "data").clone();
    }

    public UUID player() {
        return player;
    }

    public long version() {
        return version;
    }

    public String serverId() {
        return serverId;
    }

    public long savedAt() {
        return savedAt;
    }

    public SaveCause cause() {
        return cause;
    }

    public boolean pinned() {
        return pinned;
    }

    /** The payload. Copied out, so the caller cannot scribble on the snapshot. */
    public byte[] data() {
        return data.clone();
    }

    /**
     * The payload length, without the copy that data() makes.
     */
    public int size() {
        return data.length;
    }

    /** Same snapshot with a different pin state. */
    public Snapshot withPinned(boolean value) {
        // Returns this when the flag already matches, avoiding a payload copy; otherwise the
        // constructor clones the data again.
        return value == pinned ? this
                : new Snapshot(player, version, serverId, savedAt, cause, value, data);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Snapshot s)) return false;
        // Arrays.equals compares payload contents, so two separately built snapshots with equal
        // bytes are equal.
        return s.player.equals(player) && s.version == version && s.serverId.equals(serverId)
                && s.savedAt == savedAt && s.cause == cause && s.pinned == pinned
                && Arrays.equals(s.data, data);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode agrees with Arrays.equals; hashing the array object itself would use
        // identity and break that agreement.
        return Objects.hash(player, version, serverId, savedAt, cause, pinned, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        // Shows only the payload length, never its bytes.
        return "Snapshot[" + player + " v" + version + " " + cause.id() + " from " + serverId
                + " at " + savedAt + (pinned ? " pinned" : "") + ", " + data.length + " bytes]";
    }
}
