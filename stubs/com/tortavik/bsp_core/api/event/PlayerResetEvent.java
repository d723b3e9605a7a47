// Stand-in for BSP-Core's PlayerResetEvent (BSP-Core can't be had here): only what this mod calls.
package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** BSP-Core's player reset events. */
public class PlayerResetEvent extends Event {
    private final MinecraftServer server;
    private final UUID player;
    private final String name;

    public PlayerResetEvent(MinecraftServer server, UUID player, String name) {
        this.server = server;
        this.player = player;
        this.name = name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public UUID getPlayer() {
        return player;
    }

    public String getName() {
        return name;
    }

    /** A player was reset: what they had from before the reset is forgotten. */
    public static class Forgotten extends PlayerResetEvent {
        private final long resetMs;
        private final boolean origin;

        public Forgotten(MinecraftServer server, UUID player, String name, long resetMs, boolean origin) {
            super(server, player, name);
            this.resetMs = resetMs;
            this.origin = origin;
        }

        /** When the reset was made, ms since the epoch. */
        public long getResetMs() {
            return resetMs;
        }

        /** Whether the reset was made on this server. */
        public boolean isOrigin() {
            return origin;
        }
    }
}
