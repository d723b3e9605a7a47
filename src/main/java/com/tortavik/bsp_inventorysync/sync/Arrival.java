package com.tortavik.bsp_inventorysync.sync;

import java.util.UUID;

/**
 * How one player's arrival ended: the outcome, the version that was loaded and
 * how long the player waited for it.
 */
public record Arrival(UUID player, Outcome outcome, long version, long waitedMs) {
    /** The ways an arrival can end. */
    public enum Outcome { CLEAN, FALLBACK, KICKED, UNAVAILABLE, LEFT }
}
