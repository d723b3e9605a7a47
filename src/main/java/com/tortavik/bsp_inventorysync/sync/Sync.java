package com.tortavik.bsp_inventorysync.sync;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.NetworkConfig;
import com.tortavik.bsp_inventorysync.SyncConfig;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.storage.FastStore;
import com.tortavik.bsp_inventorysync.storage.JdbcStore;
import com.tortavik.bsp_inventorysync.storage.RedisClient;
import com.tortavik.bsp_inventorysync.storage.SyncStore;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** Builds the sync from this server's config and BSP-Core's database settings, and owns its life. */
public final class Sync {

    /**
     * Volatile because these are read from threads other than the one that runs start and stop.
     */
    @Nullable
    private static volatile SyncService active;
    @Nullable
    private static volatile ExecutorService codecThread;
    @Nullable
    private static volatile GiveService gives;

    private Sync() {
    }

    /** The running sync, or null when sync is off on this server. */
    @Nullable
    public static SyncService active() {
        return active;
    }

    /** The give delivery service, or null when sync is off. */
    @Nullable
    public static GiveService gives() {
        return gives;
    }

    /**
     * Whether sync is running on this server.
     */
    public static boolean enabled() {
        return active != null;
    }

    /**
     * Starts sync on a dedicated server with storage.mode = "mysql" and a server id, taken from this
     * mod's config or else from BSP-Core's; otherwise sync stays off.
     */
    public static void start(MinecraftServer server) {
        if (!server.m_6982_()) {
            BSPInventorySync.LOGGER.info("BSP-InventorySync: not a dedicated server (single player"
                    + " or LAN): inventory sync is off");
            return;
        }
        var mode = SyncConfig.getOr(SyncConfig.STORAGE_MODE, "off");
        // Compared without case. Anything else, including the "off" default, leaves sync off.
        if (!"mysql".equalsIgnoreCase(mode)) {
            BSPInventorySync.LOGGER.info("BSP-InventorySync: storage.mode is \"{}\": no shared database,"
                    + " inventory sync is off on this server", mode);
            return;
        }
        // This mod's own server id wins over BSP-Core's.
        var serverId = SyncConfig.getOr(SyncConfig.SERVER_ID, "");
        if (serverId.isEmpty()) {
            // Fall back to BSP-Core's server id.
            serverId = BspCore.serverId().orElse("");
        }
        if (serverId.isEmpty()) {
            BSPInventorySync.LOGGER.error("BSP-InventorySync: no server id: set storage.serverId here"
                    + " or in BSP-Core's config. Inventory sync is off on this server.");
            return;
        }
        var db = databaseSettings();
        var jdbc = new JdbcStore(db);
        // Preparing the tables now reports a broken database in the server log at startup.
        jdbc.init().whenComplete((ignored, error) -> {
            if (error != null) {
                BSPInventorySync.LOGGER.error("BSP-InventorySync: could not prepare the tables on {}:"
                                + " {}. Saves and restores will fail until the database answers.",
                        db.describe(), error.toString());
            } else {
                BSPInventorySync.LOGGER.info("BSP-InventorySync: tables ready on {}", db.describe());
            }
        });
        SyncStore store = jdbc;
        var redisNote = "no Redis";
        if (SyncConfig.getOr(SyncConfig.REDIS_ENABLED, false)) {
            var rs = new RedisClient.Settings(NetworkConfig.REDIS_HOST.get(),
                    NetworkConfig.REDIS_PORT.get(),
                    NetworkConfig.REDIS_USERNAME.get(),
                    NetworkConfig.REDIS_PASSWORD.get());
            // The TTL is read in seconds; 600 becomes 600000 ms. The 1000L keeps the
            // multiplication in long.
            store = new FastStore(jdbc, new RedisClient(rs),
                    SyncConfig.getOr(SyncConfig.REDIS_CLUSTER, "bsp"),
                    SyncConfig.getOr(SyncConfig.REDIS_SNAPSHOT_TTL_SECONDS, 600) * 1000L);
            redisNote = rs.describe();
        }

        // Seconds from the config become milliseconds: the default 10 gives 10000.
        var policy = new ArrivalPolicy(SyncConfig.getOr(SyncConfig.ARRIVAL_TIMEOUT_SECONDS, 10) * 1000L,
                SyncConfig.getOr(SyncConfig.KICK_ON_TIMEOUT, false));
        var service = new SyncService(server, store, serverId, policy);
        // One daemon thread for the snapshot codec, off the server thread.
        codecThread = Executors.newSingleThreadExecutor(r -> {
            var t = new Thread(r, "bsp-inventorysync-codec");
            t.setDaemon(true);
            return t;
        });
        service.setCodecExecutor(codecThread);
        service.setSnapshotsKept(SyncConfig.getOr(SyncConfig.SNAPSHOTS_KEPT, 16));
        service.setAutosaveMs(SyncConfig.getOr(SyncConfig.AUTOSAVE_SECONDS, 60) * 1000L);
        service.setStoreTimeoutMs(SyncConfig.getOr(SyncConfig.STORE_TIMEOUT_SECONDS, 5) * 1000L);

        var network = SyncConfig.getOr(SyncConfig.NETWORK_SERVERS, List.<String>of());
        service.setNetworkServers(network);
        if (network.isEmpty()) {
            // Not an error, but the operator should hear that snapshots from any server are applied.
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: sync.networkServers is empty, so a snapshot"
                    + " saved by any server is applied; list this network's server ids to refuse others");
        }

        var g = new GiveService(server, store, serverId,
                SyncConfig.getOr(SyncConfig.GIVE_POLL_SECONDS, 5) * 1000L);
        service.setGives(g);
        gives = g;
        // Published before onServerStarted, so active() already returns this service while it
        // starts.
        active = service;
        service.onServerStarted();
        BSPInventorySync.LOGGER.info("BSP-InventorySync: sync started as \"{}\" on {} with {}",
                serverId, db.describe(), redisNote);

    }

    /**
     * The database to store inventories in: BSP-Core's own entry from its network config when it is
     * installed and readable, otherwise this mod's {@code bsp_inventorysync-network.toml}. The table
     * prefix is this mod's even when the connection is shared.
     */
    public static JdbcStore.Settings databaseSettings() {
        // The table prefix always comes from this mod, even on BSP-Core's connection.
        var prefix = SyncConfig.getOr(SyncConfig.TABLE_PREFIX, "bsp_is_");
        if (SyncConfig.getOr(SyncConfig.USE_BSP_CORE_DATABASE, true)) {
            // Only the host decides whether BSP-Core's settings are used. Its other missing
            // entries fall back to 3306, "bsp", "bsp", an empty password and no SSL.
            var host = BspCore.storageSetting("STORAGE_HOST", String.class);
            if (host.isPresent()) {
                return new JdbcStore.Settings(host.get(),
                        BspCore.storageSetting("STORAGE_PORT", Integer.class).orElse(3306),
                        BspCore.storageSetting("STORAGE_DATABASE", String.class).orElse("bsp"),
                        BspCore.storageSetting("STORAGE_USER", String.class).orElse("bsp"),
                        BspCore.storageSetting("STORAGE_PASSWORD", String.class).orElse(""),
                        BspCore.storageSetting("STORAGE_SSL", Boolean.class).orElse(false),
                        prefix, "BSP-Core's config/bsp_core-network.toml, storage.useBspCoreDatabase = true");
            }
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: BSP-Core's database settings could not be read;"
                    + " using this mod's own config/bsp_inventorysync-network.toml");
        }
        return new JdbcStore.Settings(NetworkConfig.DB_HOST.get(),
                NetworkConfig.DB_PORT.get(),
                NetworkConfig.DB_NAME.get(),
                NetworkConfig.DB_USER.get(),
                NetworkConfig.DB_PASSWORD.get(),
                NetworkConfig.DB_SSL.get(), prefix, "this mod's config/bsp_inventorysync-network.toml");
    }

    /**
     * Stops sync: shuts the service down, then stops the codec thread.
     */
    public static void stop() {
        var service = active;
        if (service == null) {
            return;
        }
        // Cleared first, so active() and gives() answer null while shutdown waits.
        active = null;
        gives = null;
        service.shutdown(10_000);
        var codec = codecThread;
        codecThread = null;
        if (codec != null) {
            // Stopped after the service, so work the shutdown queued on the codec thread still
            // runs. shutdown lets queued tasks finish but takes no new ones.
            codec.shutdown();
        }
    }

    /**
     * Applies changed storage settings without a restart: stops sync, starts it again from the
     * config now on disk and adopts the players already online. Refused while players still wait
     * for their data.
     *
     * @return a message for whoever ran the command
     */
    public static String reload(MinecraftServer server) {
        var running = active;
        // Reloading would drop the players still waiting, so it is refused while any wait.
        if (running != null && running.waiting() > 0) {
            return "not reloaded: " + running.waiting() + " player(s) are still waiting for their data; try again in a moment";
        }
        stop();
        start(server);
        var service = active;
        // start can leave sync off, for example after a config change; then there is no one to
        // adopt.
        if (service == null) {
            return "reloaded: inventory sync is off on this server (storage.mode is not mysql, or no server id)";
        }
        // The new service knows none of the players already online; hand them over.
        int adopted = service.adopt(server.m_6846_().m_11314_(), System.currentTimeMillis());
        return "reloaded: sync on as \"" + service.serverId() + "\", " + adopted + " online player(s) adopted";
    }
}
