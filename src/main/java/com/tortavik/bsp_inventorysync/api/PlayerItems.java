package com.tortavik.bsp_inventorysync.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A player's items as the panel reads them.
 *
 * @param player   whose items these are
 * @param online   whether the player is logged in somewhere in the network
 * @param serverId the server they are on, or the one they were last on
 * @param live     true when read from the player on this server, false when read from a save
 * @param version  the network's latest saved version, 0 when there is none
 * @param savedAt  when that version was saved (unix millis), 0 when there is none
 * @param areas    every storage area, with its slots
 */
public record PlayerItems(UUID player, boolean online, String serverId, boolean live, long version,
                          long savedAt, List<ItemArea> areas) {

    public PlayerItems {
        // Rejects a null list or null areas, and keeps later changes to the caller's list out.
        areas = List.copyOf(areas);
    }

    /**
     * The area with exactly this id ("inventory", "armor", "ender_chest", "curios/ring",
     * "dank/5", "backpack/&lt;uuid&gt;"), or empty when the player has none.
     */
    public Optional<ItemArea> area(String id) {
        return areas.stream().filter(a -> a.id().equals(id)).findFirst();
    }
}
