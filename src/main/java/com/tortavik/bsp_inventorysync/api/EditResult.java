/*
 * Carries the outcome of one add or remove, with a message, two version numbers and the server id;
 * only OK counts as success.
 */
package com.tortavik.bsp_inventorysync.api;

/** The result of one add/remove. */
public record EditResult(
        Outcome outcome,
        String message,
        long version,
        long pinnedVersion,
        String serverId) {

    public enum Outcome {
        OK,
        ONLINE,
        CHANGED,
        BUSY,
        NO_ROOM,
        REFUSED,
        FAILED
    }

    public boolean ok() {
        return outcome == Outcome.OK;
    }
}
