package com.tortavik.bsp_inventorysync.data;

import javax.annotation.Nullable;

/**
 * Where a snapshot is applying FROM, so a restore can tell data from another
 * server apart from data this server saved itself. Set around a restore and
 * cleared after; modules read it through {@link #current()}.
 */
public record RestoreContext(String sourceServer, String localServer) {

    /**
     * Thread-local, so a context is visible only to modules loading on the thread that called
     * apply().
     */
    private static final ThreadLocal<RestoreContext> CURRENT = new ThreadLocal<>();

    /** True when the source server is known and is a different server than this one. */
    public boolean fromAnotherServer() {
        // An empty source counts as unknown and is treated as this server.
        return !sourceServer.isEmpty() && !sourceServer.equals(localServer);
    }

    @Nullable
    public static RestoreContext current() {
        return CURRENT.get();
    }

    /**
     * Null removes the entry instead of storing null, so the thread keeps no stale value.
     */
    static void set(@Nullable RestoreContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }
}
