package com.tortavik.bsp_inventorysync.compat;

import com.tortavik.bsp_inventorysync.BSPInventorySync;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

/**
 * The world's border, read out of Region Guard by reflection without depending on it.
 */
public final class RegionGuard {

    private RegionGuard() {}

    public static final String MOD_ID = "bsp_region_guard";
    /**
     * Both classes are named as strings, so Region Guard is never a compile-time dependency.
     */
    private static final String API = "com.tortavik.bsp_region_guard.api.RegionGuardApi";
    private static final String SERVICE = "com.tortavik.bsp_region_guard.api.RegionService";

    /** A square footprint on the horizontal plane. */
    public record Square(double minX, double maxX, double minZ, double maxZ) {
        public static Square around(double centerX, double centerZ, double size) {
            double half = size / 2.0;
            // Example: center 0,0 with size 100 spans -50..50 on both axes.
            return new Square(centerX - half, centerX + half, centerZ - half, centerZ + half);
        }
    }

    /** Borders set by tests; looked up before Region Guard. */
    private static final Map<ResourceKey<Level>, Square> TEST_BORDERS = new ConcurrentHashMap<>();

    /** Sets a test border for the world, or removes it when {@code square} is {@code null}. */
    public static void borderForTests(ResourceKey<Level> world, @Nullable Square square) {
        // A null square removes the border, so a test can clear what it set.
        if (square == null) TEST_BORDERS.remove(world);
        else TEST_BORDERS.put(world, square);
    }

    // The api methods are looked up once, under the lock in resolve().
    private static volatile boolean resolved = false;
    /**
     * Written only inside resolve(), and stay null when a lookup fails.
     */
    @Nullable private static Method get;
    @Nullable private static Method regions;
    @Nullable private static Method border;
    private static volatile boolean failedOnce = false;

    /**
     * The {@code level}'s border, or {@code null} where there is none: no Region Guard, no border set for it, or
     * one we could not read.
     */
    public static @Nullable Square border(ServerLevel level) {
        // Test borders take precedence over Region Guard for their worlds.
        if (!TEST_BORDERS.isEmpty()) {
            Square laid = TEST_BORDERS.get(level.m_46472_());
            if (laid != null) return laid;
        }
        // ModList.get() can be null this early, and then no border is read.
        if (ModList.get() == null || !ModList.get().isLoaded(MOD_ID)) return null;
        resolve();
        // Any api method missing means no border, not an error.
        if (get == null || regions == null || border == null) return null;
        try {
            // RegionGuardApi.get().regions().border(level)
            Object api = Reflect.call(get, null);
            Object service = api == null ? null : Reflect.call(regions, api);
            Object found = service == null ? null : Reflect.call(border, service, level);
            if (found == null) return null; // no border set for this world
            // A square of the given size around centerX/centerZ
            double cx = ((Number) Reflect.call(found.getClass().getMethod("centerX"), found)).doubleValue();
            double cz = ((Number) Reflect.call(found.getClass().getMethod("centerZ"), found)).doubleValue();
            double size = ((Number) Reflect.call(found.getClass().getMethod("size"), found)).doubleValue();
            // A size of 0 or less is read as no border.
            return size > 0 ? Square.around(cx, cz, size) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Warns only on the first failure. Later ones still return null, silently.
            if (!failedOnce) {
                failedOnce = true;
                BSPInventorySync.LOGGER.warn(
                        "BSP-InventorySync: Region Guard's world border could not be read ({}); graves keep inside Minecraft's own border only", e.toString());
            }
            return null;
        }
    }

    /**
     * synchronized so two first callers cannot look the api up twice.
     */
    private static synchronized void resolve() {
        if (resolved) return;
        resolved = true; // set first; the lookups below run only once
        Class<?> api = Reflect.type(API);
        get = Reflect.method(api, "get");         // RegionGuardApi.get()
        regions = Reflect.method(api, "regions"); // ... .regions()
        border = Reflect.method(Reflect.type(SERVICE), "border", ServerLevel.class);
        if (get == null || regions == null || border == null) {
            BSPInventorySync.LOGGER.warn(
                    "BSP-InventorySync: Region Guard is installed but its world border api was not found (RegionGuardApi.regions().border); graves keep inside Minecraft's own border only");
        }
    }
}
