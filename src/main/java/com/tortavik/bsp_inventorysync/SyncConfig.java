/*
 * Defines, in one static initializer, the per-world SERVER config with the sections storage,
 * redis, sync, arrival, give and graves, each opened with push and closed with pop before SPEC is
 * built. The old connection entries stay defined with the MOVED comment, so ConfigMove can read a
 * value left in them, copy it into NetworkConfig and reset them. getOr lets callers read a value
 * before the config has loaded.
 */
package com.tortavik.bsp_inventorysync;

import com.tortavik.bsp_inventorysync.data.Modules;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The per-world SERVER config of this mod.
 */
public final class SyncConfig {

    /**
     * Assigned last, from b.build(), so it covers every entry defined below; the main class
     * registers it as the SERVER config, and ConfigMove saves it after moving values.
     */
    public static final ForgeConfigSpec SPEC;

    /** "off" or "mysql": whether this server syncs through the network's database. */
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_MODE;

    /** This server's name in the network (empty: BSP-Core's storage.serverId). */
    public static final ForgeConfigSpec.ConfigValue<String> SERVER_ID;
    /**
     * true: the database named in the core mod's network config is used; false: the one in
     * NetworkConfig.
     */
    public static final ForgeConfigSpec.BooleanValue USE_BSP_CORE_DATABASE;

    /**
     * The connection settings, moved to {@link NetworkConfig}. They stay defined here so that
     * {@link ConfigMove} can move a value left here and clear it.
     */
    public static final ForgeConfigSpec.ConfigValue<String> DB_HOST;
    /**
     * These entries have the same names, ranges and defaults as the NetworkConfig entries, so a
     * moved value passes the same validation on both sides.
     */
    public static final ForgeConfigSpec.IntValue DB_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> DB_NAME;
    public static final ForgeConfigSpec.ConfigValue<String> DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> DB_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue DB_SSL;
    public static final ForgeConfigSpec.ConfigValue<String> TABLE_PREFIX;

    /** How many unpinned snapshots to keep per player; pinned ones are kept forever. */
    public static final ForgeConfigSpec.IntValue SNAPSHOTS_KEPT;

    public static final ForgeConfigSpec.IntValue STORE_TIMEOUT_SECONDS;
    /**
     * 0 is allowed here and turns the periodic save off; saves on logout, transfer, death and
     * world save still run.
     */
    public static final ForgeConfigSpec.IntValue AUTOSAVE_SECONDS;

    public static final ForgeConfigSpec.BooleanValue REDIS_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.IntValue REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;
    /**
     * The cluster name is embedded in Redis keys as bsp_is:<cluster>:*, so servers with the same
     * name share players and a different name keeps them apart.
     */
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_CLUSTER;
    public static final ForgeConfigSpec.IntValue REDIS_SNAPSHOT_TTL_SECONDS;

    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> EXCLUDE_FORGE_DATA;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> EXCLUDE_CAPABILITIES;

    /** The server ids a snapshot may come from; empty: any server. */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> NETWORK_SERVERS;

    public static final ForgeConfigSpec.IntValue ARRIVAL_TIMEOUT_SECONDS;
    public static final ForgeConfigSpec.IntValue GIVE_POLL_SECONDS;
    public static final ForgeConfigSpec.BooleanValue KICK_ON_TIMEOUT;

    /**
     * Grave timings follow one another: a grave is private for GRAVE_PRIVATE_MINUTES, recoverable
     * by its owner after GRAVE_RECOVER_DAYS, put away after GRAVE_ARCHIVE_DAYS, and deleted
     * GRAVE_DELETE_DAYS after that. With the defaults 60, 7, 30 and 30, a grave nobody opens is
     * deleted 60 days on.
     */
    public static final ForgeConfigSpec.BooleanValue GRAVES_ENABLED;
    public static final ForgeConfigSpec.IntValue GRAVE_SEARCH_RADIUS;
    public static final ForgeConfigSpec.IntValue GRAVE_BORDER_MARGIN;
    public static final ForgeConfigSpec.IntValue GRAVE_PRIVATE_MINUTES;
    public static final ForgeConfigSpec.IntValue GRAVE_RECOVER_DAYS;
    public static final ForgeConfigSpec.IntValue GRAVE_ARCHIVE_DAYS;
    public static final ForgeConfigSpec.IntValue GRAVE_DELETE_DAYS;

    /**
     * A shared comment for every moved entry; it is built from NetworkConfig.FILE, so the path in
     * the text follows the real file name.
     */
    static final String MOVED = "Moved to config/" + NetworkConfig.FILE + " (a SERVER config is sent to every player). "
            + "A value left here is moved there at the next start and cleared.";

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("storage");
        STORAGE_MODE = b
                .comment("\"off\": this server syncs nothing (single player, a server without the shared database). \"mysql\": sync through the network's database.")
                .define("mode", "off");
        // When empty, the core mod's serverId is used instead; the value must match the proxy's
        // name for this server.
        SERVER_ID = b
                .comment("This server's name on the network. Empty: use BSP-Core's storage.serverId. Must equal the Velocity server name.")
                .define("serverId", "");
        USE_BSP_CORE_DATABASE = b
                .comment("true: connect to the database BSP-Core's config/bsp_core-network.toml names (host, port, database, user, password, useSsl).",
                        "false: use this mod's own config/bsp_inventorysync-network.toml.")
                .define("useBspCoreDatabase", true);
        // Kept under the keys storage.host to storage.useSsl, which ConfigMove's list names, so a
        // value still in the file is loaded and can be moved.
        DB_HOST = b.comment(MOVED).define("host", "localhost");
        DB_PORT = b.comment(MOVED).defineInRange("port", 3306, 1, 65535);
        DB_NAME = b.comment(MOVED).define("database", "bsp");
        DB_USER = b.comment(MOVED).define("user", "bsp");
        DB_PASSWORD = b.comment(MOVED).define("password", "");
        DB_SSL = b.comment(MOVED).define("useSsl", false);
        TABLE_PREFIX = b.comment("Prefix of this mod's tables (letters, digits and underscores).")
                .define("tablePrefix", "bsp_is_");
        // The minimum is 1, so each player always keeps at least one unpinned snapshot; pinned
        // snapshots do not count toward the limit.
        SNAPSHOTS_KEPT = b
                .comment("How many unpinned snapshots are kept per player; pinned ones are kept for ever.")
                .defineInRange("snapshotsKept", 16, 1, 1000);
        // The range is 1 to 120 seconds with a default of 5: a call still running after 5 seconds
        // counts as failed rather than blocking the player.
        STORE_TIMEOUT_SECONDS = b
                .comment("The watchdog: a database or Redis call that takes longer than this is given up as failed, so a frozen database never leaves a player frozen.")
                .defineInRange("timeoutSeconds", 5, 1, 120);
        // The range starts at 0 because 0 means off; with the default of 60, each online player is
        // checked once a minute.
        AUTOSAVE_SECONDS = b
                .comment("How often each online player is checked and, if their data changed, saved. 0 turns the auto-save off (saves still happen on logout, transfer, death and world save).")
                .defineInRange("autosaveSeconds", 60, 0, 3600);
        b.pop();

        b.comment("Redis makes a server switch instant: the checkout and the newest snapshot are kept there too, and the database is",
                "only the safety net. This mod has its own small Redis client; nothing is bundled. Plain connection: keep Redis on the local network.")
                .push("redis");
        REDIS_ENABLED = b.define("enabled", false);
        REDIS_HOST = b.comment(MOVED).define("host", "localhost");
        REDIS_PORT = b.comment(MOVED).defineInRange("port", 6379, 1, 65535);
        REDIS_USERNAME = b.comment(MOVED).define("username", "");
        REDIS_PASSWORD = b.comment(MOVED).define("password", "");
        REDIS_CLUSTER = b.comment("Servers that share players use the same cluster name; keys are bsp_is:<cluster>:*.")
                .define("cluster", "bsp");
        // The range is 10 to 86400 seconds, so the cached snapshot lives at least ten seconds and
        // at most one day; the default of 600 is ten minutes.
        REDIS_SNAPSHOT_TTL_SECONDS = b
                .comment("How long the newest snapshot stays cached in Redis after a save.")
                .defineInRange("snapshotTtlSeconds", 600, 10, 86400);
        b.pop();

        b.comment("What travels with the player besides the vanilla data: every mod's persistent NBT (ForgeData) and capabilities (ForgeCaps),",
                "so mods with per-player data need no special support. List here what must stay on each server.")
                .push("sync");
        // The paths default to Modules.DEFAULT_DATA_EXCLUSIONS through a supplier, and each
        // element must be a String for the list to be valid.
        EXCLUDE_FORGE_DATA = b
                .comment("Dotted paths in the player's persistent NBT that are not synced (positions that only mean something on one server).",
                        "The keys below are never synced, even if removed from this list: BSP-Core's four and Waystones' known waystones (each server has its own).")
                .defineListAllowEmpty(List.of("excludeForgeData"),
                        () -> Modules.DEFAULT_DATA_EXCLUSIONS, o -> o instanceof String);
        // curios:inventory is in the default list because its own adapter carries it;
        // compactmachines:room_history is there because it names places on one server only.
        EXCLUDE_CAPABILITIES = b
                .comment("Capability ids that are not synced through the generic module. curios:inventory travels through the Curios adapter instead.",
                        "compactmachines:room_history (where the Personal Shrinking Device leads back to) names places on one server only.")
                .defineListAllowEmpty(List.of("excludeCapabilities"),
                        () -> List.of("curios:inventory", "compactmachines:room_history"), o -> o instanceof String);
        // The default is an empty list, which means snapshots from any server are applied; once
        // the list is filled, this server's own id is counted in as well.
        NETWORK_SERVERS = b
                .comment("The server ids (storage.serverId) of every backend of this network. A snapshot saved by any other server",
                        "(a test server or an old world pointed at the same database) is never applied on arrival: the newest snapshot",
                        "from a listed server is used instead. This server's own id always counts. Empty: snapshots from any server are applied.")
                .defineListAllowEmpty(List.of("networkServers"), List::of, o -> o instanceof String);
        b.pop();

        b.push("arrival");
        // The range is 1 to 300 seconds with a default of 10: the player stays frozen at most that
        // long before KICK_ON_TIMEOUT decides what happens.
        ARRIVAL_TIMEOUT_SECONDS = b
                .comment("How long an arriving player waits, frozen, for the server they came from to finish saving.")
                .defineInRange("timeoutSeconds", 10, 1, 300);
        KICK_ON_TIMEOUT = b
                .comment("After the wait: false applies the last known snapshot and tells the player it may be out of date; true refuses the login so they can try again.")
                .define("kickOnTimeout", false);
        b.pop();

        b.comment("/invsync give: items for a player, handed over on whichever server they are on.").push("give");
        GIVE_POLL_SECONDS = b
                .comment("How often this server looks for items waiting for the players on it (one small query, only while players are online).")
                .defineInRange("pollSeconds", 5, 1, 300);
        b.pop();

        b.comment("Graves: a death that is not PvP puts what would drop into a grave, kept until it is emptied (on synced servers in the",
                "network database, elsewhere in this world's own data). Off while Simply Graves is installed.")
                .push("graves");
        GRAVES_ENABLED = b
                .comment("false: deaths drop their items as vanilla does, and graves cannot be opened here.")
                .define("enabled", true);
        GRAVE_SEARCH_RADIUS = b
                .comment("How far from the death spot (in blocks) a dry spot to stand on is looked for, when the spot itself will not do.")
                .defineInRange("searchRadius", 8, 1, 16);
        // The range is 0 to 64 blocks; with the default of 5, a death outside the border places
        // the grave five blocks inside it, at the nearest spot.
        GRAVE_BORDER_MARGIN = b
                .comment("How many whole blocks a grave keeps between itself and the world border (Minecraft's own and Region Guard's,",
                        "in every world). A death outside the border or closer than this puts the grave this far inside, at the nearest spot.")
                .defineInRange("borderMargin", 5, 0, 64);
        // The upper bound is 60 * 24 * 7 = 10080 minutes, one week; 0 lets anyone open a grave at
        // once.
        GRAVE_PRIVATE_MINUTES = b
                .comment("For how long after the death only the grave's owner may open it; anyone may after that.")
                .defineInRange("privateMinutes", 60, 0, 60 * 24 * 7);
        // Recovery may start at 0 days, while archiving and deletion need at least 1; 3650 days is
        // the upper bound for all three.
        GRAVE_RECOVER_DAYS = b
                .comment("A grave nobody has opened for this many days can be recovered by its owner from anywhere with /grave (one that found no spot, at once).")
                .defineInRange("recoverAfterDays", 7, 0, 3650);
        GRAVE_ARCHIVE_DAYS = b
                .comment("A grave nobody has opened for this many days is put away: its block goes, its owner no longer sees it, admins still can.")
                .defineInRange("archiveAfterDays", 30, 1, 3650);
        GRAVE_DELETE_DAYS = b
                .comment("A put-away grave is deleted for good this many days later, with a log line listing every stack.")
                .defineInRange("deleteArchivedAfterDays", 30, 1, 3650);
        b.pop();

        SPEC = b.build();
    }

    private SyncConfig() { }

    /** A read that tolerates a config that is not loaded: the value, or the fallback. */
    public static <T> T getOr(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        // Reading before the config is loaded throws either IllegalStateException or
        // NullPointerException; both are caught and the caller's fallback is returned, so code
        // that runs early gets the fallback instead of crashing.
        try {
            return value.get();
        } catch (IllegalStateException | NullPointerException notLoaded) {
            return fallback;
        }
    }
}
