package com.tortavik.bsp_inventorysync.sync;

import com.tortavik.bsp_inventorysync.storage.Grave;

import java.util.List;
import java.util.UUID;

/**
 * Tracks the grave records still pending for a player, plus the two events that end a carry:
 * the held records landed, or a logout's save failed.
 */
public interface GraveCarrier {
    /** Grave records still pending for the player. */
    List<Grave> pendingFor(UUID player);

    /** The carry ended: the held records landed. */
    void landed(UUID player, List<Grave> held);

    /** The player's logout save failed. */
    void logoutSaveFailed(UUID player);
}
