/*
 * A Forge event describing one saved snapshot: who was saved, why, the resulting version, its size
 * in bytes and the writing server, all fixed at construction and exposed through plain getters.
 */
package com.tortavik.bsp_inventorysync.api.event;

import com.tortavik.bsp_inventorysync.storage.SaveCause;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/**
 * A player's snapshot was saved.
 */
public class InventorySavedEvent extends Event {

    /**
     * A UUID rather than a ServerPlayer, so unlike InventoryRestoredEvent this event carries no
     * player entity.
     */
    private final UUID player;
    private final String playerName;
    private final SaveCause cause;
    private final long version;
    private final int bytes;
    private final String serverId;

    public InventorySavedEvent(UUID player, String playerName, SaveCause cause,
                               long version, int bytes, String serverId) {
        // Arguments are stored as given, with no null checks.
        this.player = player;
        this.playerName = playerName;
        this.cause = cause;
        this.version = version;
        this.bytes = bytes;
        this.serverId = serverId;
    }

    public UUID getPlayer() {
        return player;
    }

    public String getPlayerName() {
        return playerName;
    }

    public SaveCause getCause() {
        return cause;
    }

    public long getVersion() {
        return version;
    }

    /** Size of the saved snapshot in bytes. */
    public int getBytes() {
        return bytes;
    }

    /** The server that wrote the snapshot. */
    public String getServerId() {
        return serverId;
    }
}
