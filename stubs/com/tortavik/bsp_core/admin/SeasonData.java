// Stand-in for BSP-Core's SeasonData (BSP-Core can't be had here): only what this mod calls.
package com.tortavik.bsp_core.admin;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** The current season of a server. */
public final class SeasonData {
    private static final Map<MinecraftServer, SeasonData> BY_SERVER = new WeakHashMap<>();

    /** Stand-in: the number of the current season. */
    public int season = 1;

    /** When the current season started, ms since the epoch. */
    public long startMs = System.currentTimeMillis();

    public static synchronized SeasonData get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new SeasonData());
    }
}
