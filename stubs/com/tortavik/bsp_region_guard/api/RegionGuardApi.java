// Stand-in for Region Guard's RegionGuardApi (Region Guard can't be had here): only what this mod calls.
package com.tortavik.bsp_region_guard.api;

/** Region Guard's entry point for other mods. */
public final class RegionGuardApi {
    private static final RegionGuardApi INSTANCE = new RegionGuardApi();
    private final RegionService regions = new RegionService();

    private RegionGuardApi() {
    }

    public static RegionGuardApi get() {
        return INSTANCE;
    }

    /** The regions, and each world's border. */
    public RegionService regions() {
        return regions;
    }
}
