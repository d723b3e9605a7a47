// Stand-in for BSP-Core's BSPConfig (BSP-Core can't be had here): only what this mod calls.
package com.tortavik.bsp_core;

import net.minecraftforge.common.ForgeConfigSpec;

/** BSP-Core's network settings, in config/bsp_core-network.toml: the shared database and this server's id. */
public final class BSPConfig {
    /** The file name under config/. */
    public static final String FILE = "bsp_core-network.toml";

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_HOST;
    public static final ForgeConfigSpec.IntValue STORAGE_PORT;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_DATABASE;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_USER;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_PASSWORD;
    public static final ForgeConfigSpec.BooleanValue STORAGE_SSL;
    public static final ForgeConfigSpec.ConfigValue<String> STORAGE_SERVER_ID;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("The database the servers of the network share, and this server's id in it.").push("storage");
        STORAGE_HOST = b.define("host", "localhost");
        STORAGE_PORT = b.defineInRange("port", 3306, 1, 65535);
        STORAGE_DATABASE = b.define("database", "bsp");
        STORAGE_USER = b.define("user", "bsp");
        STORAGE_PASSWORD = b.define("password", "");
        STORAGE_SSL = b.define("useSsl", false);
        STORAGE_SERVER_ID = b.define("serverId", "");
        b.pop();
        SPEC = b.build();
    }

    private BSPConfig() {
    }
}
