package com.tortavik.bsp_inventorysync.api;

/** The result of one grave-return request. */
public record GraveReturn(
        Outcome outcome,
        String message,
        /** Stacks delivered this call. */
        int returned,
        /** Stacks still held by the grave. */
        int left,
        /** XP delivered. */
        int xp,
        String serverId) {

    public enum Outcome {
        OK,
        PARTIAL,
        QUEUED,
        ONLINE,
        BUSY,
        NOT_FOUND,
        REFUSED,
        FAILED
    }

    public boolean ok() {
        // PARTIAL and QUEUED also count as success. Callers should check left to see whether
        // stacks remain.
        return outcome == Outcome.OK || outcome == Outcome.PARTIAL || outcome == Outcome.QUEUED;
    }
}
