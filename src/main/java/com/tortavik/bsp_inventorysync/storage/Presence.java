package com.tortavik.bsp_inventorysync.storage;

import java.util.UUID;

/**
 * Who is logged in where, tagged with the id of the server that recorded it.
 *
 * @param online   true while the player is marked as logged in on {@code serverId}
 * @param serverId the id of the server that recorded this state
 * @param since    epoch millis of the last state change
 */
public record Presence(UUID player, boolean online, String serverId, long since) {

    /** Online on a different server than {@code here}. */
    public boolean onlineElsewhere(String here) {
        // An offline presence is never elsewhere, whichever server recorded it.
        return online && !serverId.equals(here);
    }
}
