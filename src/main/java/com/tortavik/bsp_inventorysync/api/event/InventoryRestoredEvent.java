package com.tortavik.bsp_inventorysync.api.event;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A player's synced data was applied. Other mods may listen, e.g. to sync their own state.
 */
public class InventoryRestoredEvent extends PlayerEvent {

    /**
     * This is the snapshot version that was applied, the same number shown as "vN" by the admin
     * commands.
     */
    private final long version;
    private final String sourceServer;
    private final boolean fallback;
    private final List<String> failedModules;
    private final int totemsKept;

    public InventoryRestoredEvent(ServerPlayer player, long version, String sourceServer,
                                  boolean fallback, List<String> failedModules, int totemsKept) {
        super(player);
        this.version = version;
        this.sourceServer = sourceServer;
        this.fallback = fallback;
        // List.copyOf gives listeners an unmodifiable copy. A null list or null entry throws here,
        // when the event is built.
        this.failedModules = List.copyOf(failedModules);
        this.totemsKept = totemsKept;
    }

    @Override
    public ServerPlayer getEntity() {
        // The cast always holds, because the only constructor takes a ServerPlayer.
        return (ServerPlayer) super.getEntity();
    }

    public long getVersion() {
        return version;
    }

    public String getSourceServer() {
        return sourceServer;
    }

    /** {@code true} when a fallback copy was applied instead of the fresh data. */
    public boolean isFallback() {
        return fallback;
    }

    public List<String> getFailedModules() {
        return failedModules;
    }

    public int getTotemsKept() {
        return totemsKept;
    }
}
