package com.tortavik.bsp_inventorysync.gametest;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/**
 * A test stand-in for the season end event.
 *
 * <p>{@link Older} is a reduced variant without {@code getResetMs} and the other flags.
 */
public class FakeSeasonEvent extends Event {
    private final MinecraftServer server;
    private final boolean seasonReset;
    private final boolean origin;
    private final long resetMs;

    /** No-argument form with empty values. */
    public FakeSeasonEvent() {
        // getServer returns null for this form, and getResetMs returns 0.
        this(null, false, false, 0);
    }

    public FakeSeasonEvent(MinecraftServer server, boolean seasonReset, boolean origin, long resetMs) {
        this.server = server;
        this.seasonReset = seasonReset;
        this.origin = origin;
        this.resetMs = resetMs;
    }

    public long getResetMs() {
        return resetMs;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean isSeasonReset() {
        return seasonReset;
    }

    public boolean isOrigin() {
        return origin;
    }

    /**
     * Always true, whatever the constructor received, and so is Older's isFullReset.
     */
    public boolean isFullReset() {
        return true;
    }

    /**
     * Always 4, not set through any constructor.
     */
    public int getEndedNumber() {
        return 4;
    }

    public String getBy() {
        return "Test";
    }

    /**
     * A variant with only {@code getServer} and {@code isFullReset}, without {@code getResetMs}.
     */
    public static class Older extends Event {
        private final MinecraftServer server;

        public Older() {
            this(null);
        }

        public Older(MinecraftServer server) {
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }

        public boolean isFullReset() {
            return true;
        }
    }
}
