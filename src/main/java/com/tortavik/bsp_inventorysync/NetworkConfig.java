/*
 * Builds, in a static initializer, a COMMON config spec with two sections, database and redis,
 * that hold the connection settings. The main mod class registers it under FILE. ConfigMove copies
 * into these values any value that is not the default and is still found in the matching
 * SyncConfig entries.
 */
package com.tortavik.bsp_inventorysync;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The connection settings as a COMMON config: stored in {@code config/bsp_inventorysync-network.toml}, never
 * sent to clients.
 */
public final class NetworkConfig {
    /** The file name under config/. */
    public static final String FILE = "bsp_inventorysync-network.toml";

    /**
     * Assigned last in the static block, after every value below has been defined; the defaults
     * here are the same as those of the matching SyncConfig entries.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<String> DB_HOST;
    public static final ForgeConfigSpec.IntValue DB_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> DB_NAME;
    public static final ForgeConfigSpec.ConfigValue<String> DB_USER;
    public static final ForgeConfigSpec.ConfigValue<String> DB_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue DB_SSL;

    public static final ForgeConfigSpec.ConfigValue<String> REDIS_HOST;
    public static final ForgeConfigSpec.IntValue REDIS_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_USERNAME;
    public static final ForgeConfigSpec.ConfigValue<String> REDIS_PASSWORD;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment(
                "The database, used when storage.useBspCoreDatabase is false in bsp_inventorysync-server.toml (true: BSP-Core's",
                "config/bsp_core-network.toml is used instead). This file stays on the server: it is never sent to players.")
                .push("database");
        DB_HOST = b.define("host", "localhost");
        // The port is limited to the valid TCP range 1 to 65535; 3306 is the usual MySQL port.
        DB_PORT = b.defineInRange("port", 3306, 1, 65535);
        DB_NAME = b.define("database", "bsp");
        DB_USER = b.define("user", "bsp");
        DB_PASSWORD = b
                .comment("Plain text: keep this file private, and never put it in the client modpack.")
                .define("password", "");
        DB_SSL = b.define("useSsl", false);
        // pop closes the section, so the next push starts at the top level rather than nested
        // inside database.
        b.pop();

        b.comment("Redis, used when redis.enabled is true in bsp_inventorysync-server.toml.")
                .push("redis");
        REDIS_HOST = b.define("host", "localhost");
        // 6379 is the usual Redis port, kept in the same 1 to 65535 range.
        REDIS_PORT = b.defineInRange("port", 6379, 1, 65535);
        REDIS_USERNAME = b
                .comment("Leave empty unless Redis uses ACL users; the password alone is the usual requirepass.")
                .define("username", "");
        REDIS_PASSWORD = b
                .comment("Plain text: keep this file private, and never put it in the client modpack.")
                .define("password", "");
        b.pop();

        SPEC = b.build();
    }

    private NetworkConfig() { }
}
