/*
 * Game tests for the one-time move of database and Redis connection values from the server config
 * into the network config, and for which file the store reads its own connection from. The move's
 * own methods are reached by reflection with access checks turned off. Each test first records
 * every value in TOUCHED and resets them all to their defaults, so only the values it sets differ.
 * It then runs its case and writes the recorded values back in a finally block, so the shared
 * config does not leak into other tests.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.NetworkConfig;
import com.tortavik.bsp_inventorysync.SyncConfig;
import com.tortavik.bsp_inventorysync.storage.JdbcStore;
import com.tortavik.bsp_inventorysync.sync.Sync;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Moving the old connection values to the network file once only.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class ConfigMoveTests {
    private static final String EMPTY = "empty";
    /** Everything the move can touch. Each test restores the whole group. */
    private static final List<ConfigValue<?>> TOUCHED = List.of(
            SyncConfig.DB_HOST, SyncConfig.DB_PORT, SyncConfig.DB_NAME, SyncConfig.DB_USER, SyncConfig.DB_PASSWORD, SyncConfig.DB_SSL,
            SyncConfig.REDIS_HOST, SyncConfig.REDIS_PORT, SyncConfig.REDIS_USERNAME, SyncConfig.REDIS_PASSWORD, SyncConfig.USE_BSP_CORE_DATABASE,
            NetworkConfig.DB_HOST, NetworkConfig.DB_PORT, NetworkConfig.DB_NAME, NetworkConfig.DB_USER, NetworkConfig.DB_PASSWORD, NetworkConfig.DB_SSL,
            NetworkConfig.REDIS_HOST, NetworkConfig.REDIS_PORT, NetworkConfig.REDIS_USERNAME, NetworkConfig.REDIS_PASSWORD);

    /**
     * Pairs a config value with what it held before the test; putBack writes that value back.
     */
    private record Saved<T>(ConfigValue<T> value, T was) {
        void putBack() {
            value.set(was);
        }
    }

    /**
     * Generic so the element's type ties get and set together, which a wildcard list element alone
     * cannot do.
     */
    private static <T> Saved<T> save(ConfigValue<T> v) {
        return new Saved<>(v, v.get());
    }

    private static List<Saved<?>> saveAll() {
        List<Saved<?>> out = new ArrayList<>();
        TOUCHED.forEach(v -> out.add(save(v)));
        return out;
    }

    /**
     * Gets the move list from the static moves() and hands it to the static run(List); the result
     * lists the keys that were copied. Any reflective failure becomes an IllegalStateException, so
     * the test fails instead of passing silently.
     */
    @SuppressWarnings("unchecked")
    private static List<String> move() {
        try {
            Class<?> cls = Class.forName("com.tortavik.bsp_inventorysync.ConfigMove");
            Method moves = cls.getDeclaredMethod("moves");
            Method run = cls.getDeclaredMethod("run", List.class);
            moves.setAccessible(true);
            run.setAccessible(true);
            return (List<String>) run.invoke(null, moves.invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the log line from the moved keys alone, through the same reflective route.
     */
    private static String message(List<String> keys) {
        try {
            Method m = Class.forName("com.tortavik.bsp_inventorysync.ConfigMove").getDeclaredMethod("message", List.class);
            m.setAccessible(true);
            return (String) m.invoke(null, keys);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_connection_moves_once_out_of_the_server_config_and_the_log_shows_no_password(GameTestHelper h) {
        List<Saved<?>> before = saveAll();
        try {
            // With everything at its default, the only values that count as set in the old file
            // are the ones assigned below.
            TOUCHED.forEach(ConfigMoveTests::reset);
            // Values the old server config held.
            SyncConfig.DB_HOST.set("db.example.net");
            SyncConfig.DB_PORT.set(3307);
            // The two passwords are set so the test can check that they move and never reach the
            // log line.
            SyncConfig.DB_PASSWORD.set("pw-secret-123");
            SyncConfig.REDIS_PASSWORD.set("redis-secret-456");
            // A value the new file already holds wins over the old one.
            NetworkConfig.DB_HOST.set("keep.me.example");

            // Exactly the four non-default keys are reported, in this order; the host is listed
            // even though the network file keeps its own value.
            List<String> moved = move();
            h.m_246336_(moved.equals(List.of("storage.host", "storage.port", "storage.password", "redis.password")),
                    "the keys set in the old file: " + moved);
            h.m_246336_(NetworkConfig.DB_PASSWORD.get().equals("pw-secret-123")
                            && NetworkConfig.REDIS_PASSWORD.get().equals("redis-secret-456"),
                    "both passwords are in the network file");
            h.m_246336_(NetworkConfig.DB_PORT.get() == 3307, "the port moved: " + NetworkConfig.DB_PORT.get());
            h.m_246336_(NetworkConfig.DB_HOST.get().equals("keep.me.example"),
                    "a value already in the network file wins: " + NetworkConfig.DB_HOST.get());
            // The server config must read its defaults afterwards: empty passwords, host
            // "localhost", port 3306.
            h.m_246336_(SyncConfig.DB_PASSWORD.get().isEmpty() && SyncConfig.REDIS_PASSWORD.get().isEmpty()
                            && SyncConfig.DB_HOST.get().equals("localhost") && SyncConfig.DB_PORT.get() == 3306,
                    "the server config is back to its defaults, the passwords gone from it");

            String line = message(moved);
            // The log line must name the keys and the network file but none of the values, host
            // names included.
            h.m_246336_(line.contains("storage.password") && line.contains("config/bsp_inventorysync-network.toml"),
                    "the log names the keys and the new file: " + line);
            h.m_246336_(!line.contains("pw-secret") && !line.contains("redis-secret")
                            && !line.contains("db.example") && !line.contains("keep.me"),
                    "and never a value: " + line);

            // The second start finds the old file clean and the passwords where they now live.
            h.m_246336_(move().isEmpty(), "a second start moves nothing");
            // The second run leaves the moved password in the network file.
            h.m_246336_(NetworkConfig.DB_PASSWORD.get().equals("pw-secret-123"), "and leaves the network file alone");
        } finally {
            // Runs even when a check throws, so later tests see the original config.
            before.forEach(Saved::putBack);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_store_reads_its_own_connection_from_the_network_file_or_bsp_cores(GameTestHelper h) {
        List<Saved<?>> before = saveAll();
        try {
            TOUCHED.forEach(ConfigMoveTests::reset);
            // False selects this mod's own connection, which now lives in the network file.
            SyncConfig.USE_BSP_CORE_DATABASE.set(false);
            // Filled values in both files. This mod's settings are the network file's now.
            NetworkConfig.DB_HOST.set("db.internal");
            NetworkConfig.DB_PASSWORD.set("pw-secret-789");
            // A stale host left in the server config must not be the one read.
            SyncConfig.DB_HOST.set("stale.example");

            // The settings are read at call time, so flipping the flag below changes the result of
            // the next call.
            JdbcStore.Settings own = Sync.databaseSettings();
            h.m_246336_(own.host().equals("db.internal") && own.password().equals("pw-secret-789"),
                    "this mod's own connection comes from the network file: " + own.host());
            h.m_246336_(own.describe().contains("config/bsp_inventorysync-network.toml")
                            && !own.describe().contains("pw-secret"),
                    "named by its file, without the password: " + own.describe());

            // The other source: BSP-Core's own network file.
            SyncConfig.USE_BSP_CORE_DATABASE.set(true);
            JdbcStore.Settings core = Sync.databaseSettings();
            h.m_246336_(core.describe().contains("BSP-Core's config/bsp_core-network.toml"),
                    "BSP-Core's settings are named by its network file: " + core.describe());
        } finally {
            before.forEach(Saved::putBack);
        }
        h.m_177412_();
    }

    /**
     * Generic for the same reason as save: getDefault and set must agree on T.
     */
    private static <T> void reset(ConfigValue<T> v) {
        v.set(v.getDefault());
    }
}
