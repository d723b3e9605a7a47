// Stand-in for BSP-Core's SeasonEvent (BSP-Core can't be had here): only what this mod calls.
package com.tortavik.bsp_core.api.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** BSP-Core's season events. */
public class SeasonEvent extends Event {
    private final MinecraftServer server;

    public SeasonEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** A season ended; with a season reset, players start over. */
    public static class Ended extends SeasonEvent {
        private final int season;
        private final boolean seasonReset;
        private final String origin;
        private final long resetMs = System.currentTimeMillis();

        public Ended(MinecraftServer server, int season, boolean seasonReset, String origin) {
            super(server);
            this.season = season;
            this.seasonReset = seasonReset;
            this.origin = origin;
        }

        public int getSeason() {
            return season;
        }

        public boolean isSeasonReset() {
            return seasonReset;
        }

        /** Whether the reset started on this server (the origin is this server's name or empty). */
        public boolean isOrigin() {
            return origin.isEmpty();
        }

        public long getResetMs() {
            return resetMs;
        }
    }
}
