/*
 * Event carrying a reset's server, player id, name, time in milliseconds and origin flag, each
 * fixed at construction and exposed through getters; getBy answers "Test" whatever the arguments.
 */
package com.tortavik.bsp_inventorysync.gametest;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/**
 * A test stand-in for the inventory reset event, with the getters the real one offers.
 */
public class FakeResetEvent extends Event {
    private final MinecraftServer server;
    private final UUID player;
    private final String name;
    private final long resetMs;
    private final boolean origin;

    /** No-argument form with empty values. */
    public FakeResetEvent() {
        // The server and player getters return null from this form, so code reading them must cope
        // with null.
        this(null, null, "", 0, false);
    }

    public FakeResetEvent(MinecraftServer server, UUID player, String name, long resetMs, boolean origin) {
        this.server = server;
        this.player = player;
        this.name = name;
        this.resetMs = resetMs;
        this.origin = origin;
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

    public long getResetMs() {
        return resetMs;
    }

    public boolean isOrigin() {
        return origin;
    }

    public String getBy() {
        return "Test";
    }
}
