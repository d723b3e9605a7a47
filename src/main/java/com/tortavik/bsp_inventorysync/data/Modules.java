/*
 * Keeps the set of data modules as a map from id to module, with register, unregister, all and get
 * each holding the class lock. registerVanilla adds the fixed vanilla modules, including a
 * forge-data module that reads its exclusion lists from config through suppliers; registerAdapters
 * adds a module for each soft dependency whose present check passes. The order of registration is
 * the order all() returns.
 */
package com.tortavik.bsp_inventorysync.data;

import com.tortavik.bsp_inventorysync.SyncConfig;
import com.tortavik.bsp_inventorysync.api.DataModule;
import com.tortavik.bsp_inventorysync.compat.Curios;
import com.tortavik.bsp_inventorysync.compat.DankStorage;
import com.tortavik.bsp_inventorysync.compat.SophisticatedBackpacks;
import com.tortavik.bsp_inventorysync.data.vanilla.AdvancementsModule;
import com.tortavik.bsp_inventorysync.data.vanilla.EnderChestModule;
import com.tortavik.bsp_inventorysync.data.vanilla.ExperienceModule;
import com.tortavik.bsp_inventorysync.data.vanilla.ForgeDataModule;
import com.tortavik.bsp_inventorysync.data.vanilla.GameModule;
import com.tortavik.bsp_inventorysync.data.vanilla.InventoryModule;
import com.tortavik.bsp_inventorysync.data.vanilla.VitalsModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The active module set. Vanilla modules are always registered; adapter modules are
 * added when their mod is installed.
 */
public final class Modules {
    /**
     * LinkedHashMap keeps registration order. Registering an id that already exists replaces that
     * module but keeps the id's original position.
     */
    private static final Map<String, DataModule> MODULES = new LinkedHashMap<>();

    private Modules() {}

    public static synchronized void register(DataModule module) {
        String id = module.id();
        // Ids must be non-empty lowercase ASCII letters, digits or underscores, so "Backpacks" or
        // "dank-storage" throws before anything is stored.
        if (!id.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("module id must be letters, digits and underscores: " + id);
        }
        MODULES.put(id, module);
    }

    /** Removes a module. Returns whether one was registered. */
    public static synchronized boolean unregister(String id) {
        return MODULES.remove(id) != null;
    }

    public static synchronized List<DataModule> all() {
        // The values are copied while the lock is held, so a caller can iterate the list while
        // another thread registers without a ConcurrentModificationException.
        return Collections.unmodifiableList(new ArrayList<>(MODULES.values()));
    }

    /**
     * Null when no module has this id.
     */
    public static synchronized DataModule get(String id) {
        return MODULES.get(id);
    }

    /** Vanilla modules. Always registered. */
    public static void registerVanilla() {
        register(new InventoryModule());
        register(new EnderChestModule());
        register(new ExperienceModule());
        register(new GameModule());
        register(new VitalsModule());
        register(new AdvancementsModule());
        // Passing suppliers defers reading the config to whenever the module invokes them, rather
        // than fixing the lists at registration.
        register(new ForgeDataModule(
                () -> withAlwaysExcluded(SyncConfig.getOr(SyncConfig.EXCLUDE_FORGE_DATA, DEFAULT_DATA_EXCLUSIONS)),
                () -> SyncConfig.getOr(SyncConfig.EXCLUDE_CAPABILITIES, DEFAULT_CAP_EXCLUSIONS)));
    }

    /** Persistent-data paths that are never synced, whatever the config says. */
    public static final List<String> ALWAYS_DATA_EXCLUSIONS = List.of(
            "PlayerPersisted.bsp_core:LastMainDim",
            "PlayerPersisted.bsp_core:LastMainPos",
            "PlayerPersisted.bsp_core:LastMainServer",
            "PlayerPersisted.bsp_core:ZoneHeldTotems",
            "PlayerPersisted.BalmData.WaystonesData"
    );
    /** Default forge-data exclusions: the always-excluded set. */
    public static final List<String> DEFAULT_DATA_EXCLUSIONS = Modules.ALWAYS_DATA_EXCLUSIONS;
    /** Capabilities excluded by default. */
    public static final List<String> DEFAULT_CAP_EXCLUSIONS = List.of("curios:inventory");

    /**
     * The always-excluded paths first, then every configured path not already listed.
     */
    public static List<String> withAlwaysExcluded(List<? extends String> configured) {
        // Example: configured ["a", "PlayerPersisted.BalmData.WaystonesData", "a"] yields the five
        // fixed paths followed by "a" once. Duplicates within the configured list are dropped too.
        List<String> all = new ArrayList<>(ALWAYS_DATA_EXCLUSIONS);
        for (String path : configured) {
            if (!all.contains(path)) {
                all.add(path);
            }
        }
        return all;
    }

    /** Adapter modules, gated on which soft-dependency mods are installed. */
    public static void registerAdapters() {
        if (Curios.present()) {
            register(new Curios.Module());
        }
        // For backpacks, present() also requires the reflected storage methods, so if they are not
        // found, no backpack module is registered.
        if (SophisticatedBackpacks.present()) {
            register(new SophisticatedBackpacks.Module());
        }
        if (DankStorage.present()) {
            register(new DankStorage.Module());
        }
    }
}
