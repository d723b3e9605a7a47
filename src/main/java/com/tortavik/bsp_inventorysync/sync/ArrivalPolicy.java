package com.tortavik.bsp_inventorysync.sync;

/**
 * What happens to a player whose load has not answered in time.
 *
 * <p>By default nobody is kicked; kicking stays opt-in.
 */
public record ArrivalPolicy(long timeoutMs, boolean kickOnTimeout) {
    /**
     * Ten seconds and no kick, the same values Sync falls back to when the timeout and kick
     * settings are absent.
     */
    public static final ArrivalPolicy DEFAULT = new ArrivalPolicy(10_000L, false);
}
