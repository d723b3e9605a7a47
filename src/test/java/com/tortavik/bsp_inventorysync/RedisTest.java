/*
 * Checks the round trip with redis.enabled on: the hub's save lands in Redis, and pvp applies it
 * after the database rows are deleted. The test reads the snapshot and presence keys directly with
 * its own client, under a prefix built from the network's random database name. A lobby server
 * without Redis then saves a newer version to the database alone. When alice rejoins pvp, the
 * database copy is applied over the older cached one. The finally block deletes every key under
 * the prefix, even when an assertion fails.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_inventorysync.storage.RedisClient;
import com.tortavik.bsp_inventorysync.storage.Resp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With redis.enabled, the round trip runs through FastStore: the snapshot and the presence are kept in Redis too, and a
 * cached snapshot older than the database's is not applied.
 */
class RedisTest {
    /**
     * Offline-mode UUID, derived from "OfflinePlayer:" plus the name as the game does, so the
     * Redis keys and log lines can be matched by string.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8)).toString();

    @Test
    void hubToPvpThroughRedis(@TempDir Path dir) throws Exception {
        List<String> redis = List.of("redis.enabled = true");
        try (Network net = new Network(dir);
             RedisClient client = new RedisClient(new RedisClient.Settings("127.0.0.1", 6379, "", ""))) {
            // Network also writes the database name as redis.cluster, so this prefix keeps one
            // run's keys apart from another's.
            String keys = "bsp_is:" + net.database + ":";
            try {
                try (ServerProcess hub = net.start("hub", redis)) {
                    assertTrue(hub.output().contains("with redis 127.0.0.1:6379"), hub.output());
                    hub.join("alice");
                    hub.run("give alice minecraft:diamond 20", "Gave 20 [Diamond] to alice");
                    hub.run("xp alice 5", "Gave 5 experience levels to alice");
                    hub.run("leave alice", "alice left the game");
                }
                assertTrue(client.get(keys + "snap:" + ALICE).join().length > 0);
                assertTrue(text(client, keys + "presence:" + ALICE).startsWith("0|hub|"));

                // Only Redis holds the snapshot now: what pvp applies comes from there.
                try (Connection c = net.connect(); Statement st = c.createStatement()) {
                    // The hub's single save is the only row, so exactly one is deleted; after
                    // this, pvp can get her data only from Redis.
                    assertEquals(1, st.executeUpdate("DELETE FROM bsp_is_snapshots"));
                }
                try (ServerProcess pvp = net.start("pvp", redis)) {
                    pvp.join("alice");
                    pvp.run("inv alice", "alice: level 5, survival");
                    pvp.expect("slot 0: 20 Diamond");
                    // The presence text now names pvp where it named hub before, and its leading
                    // field has gone from 0 to 1.
                    assertTrue(text(client, keys + "presence:" + ALICE).startsWith("1|pvp|"));
                    pvp.run("leave alice", "alice left the game");

                    // A save that missed Redis leaves the cached copy behind the database: the database wins.
                    try (ServerProcess lobby = net.start("lobby", List.of())) {
                        lobby.join("alice");
                        lobby.run("give alice minecraft:apple", "Gave 1 [Apple] to alice");
                        lobby.run("leave alice", "alice left the game");
                    }
                    pvp.join("alice");
                    assertTrue(pvp.output().contains("the cached snapshot of " + ALICE + " was v2 but the database has v3;"
                            + " using the database"), pvp.output());
                    // The apple given on lobby, in slot 1, shows that the database copy was
                    // applied.
                    pvp.run("inv alice", "slot 1: 1 Apple");
                }
            } finally {
                // KEYS with the prefix and a trailing * finds what this run left; each is deleted
                // one by one.
                List<?> left = (List<?>) client.command("KEYS", keys + "*").join();
                for (Object key : left) client.del(Resp.text(key)).join();
            }
        }
    }

    /**
     * Reads a key and turns the RESP reply into a string.
     */
    private static String text(RedisClient client, String key) {
        return Resp.text(client.get(key).join());
    }
}
