package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An arrival while another server still holds the player online and saves nothing: she is frozen while she waits,
 * then gets the last known snapshot, or is refused with kickOnTimeout.
 */
class ArrivalTest {
    @Test
    void frozenUntilTheTimeoutThenTheLastSnapshotOrRefused(@TempDir Path dir) throws Exception {
        try (Network net = new Network(dir)) {
            // hub closes at the end of this block, so bob's grave at 0 64 0 and alice's 20
            // diamonds are in the database before pvp starts.
            try (ServerProcess hub = net.start("hub", List.of("arrival.timeoutSeconds = 5"))) {
                hub.join("bob");
                hub.run("give bob minecraft:apple", "Gave 1 [Apple] to bob");
                hub.run("die bob", "[bob] Your grave is at 0 64 0");
                hub.join("alice");
                hub.run("give alice minecraft:diamond 20", "Gave 20 [Diamond] to alice");
            }
            // pvp is not in a try block because it must stay up and keep holding alice. With
            // autosaveSeconds 0, the test expects no save after save-all.
            ServerProcess pvp = net.start("pvp", List.of("storage.autosaveSeconds = 0"));
            pvp.join("alice");
            pvp.run("give alice minecraft:iron_sword", "Gave 1 [Iron Sword] to alice");
            pvp.run("save-all", "Saved the game");
            // The save-all snapshot holds 20 diamonds and the sword. These 5 diamonds are never
            // saved.
            pvp.run("give alice minecraft:diamond 5", "Gave 5 [Diamond] to alice");

            // pvp holds her and saves nothing more: hub waits, and she is frozen meanwhile
            ServerProcess hub = net.start("hub", List.of());
            hub.run("join alice", "alice joined the game");
            // While she is frozen, her graves, bob's grave at 0 64 0 and a reload are refused, yet
            // her local inventory can still be clicked.
            hub.run("as alice grave", "[alice] Your items are still loading. Try again in a moment.");
            hub.run("click alice 36", "[alice] cursor: 20 Diamond");
            hub.run("click alice -999", "[alice] cursor: empty");
            hub.run("inv alice", "slot 0: 20 Diamond");
            hub.run("use alice 0 64 0", "[alice] Your own data is still arriving. Try again in a moment.");
            hub.run("invsync reload", "not reloaded: 1 player(s) are still waiting for their data");
            hub.expect("[alice, above the hotbar] Loading your items...");
            hub.expect("alice is still held by another server after");
            hub.expect("[alice] Your items may be out of date: the server you came from did not answer in time.");
            // After the timeout she gets pvp's last snapshot: 20 diamonds and the sword, not 25
            // diamonds.
            hub.run("inv alice", "alice: level 0, survival");
            hub.expect("slot 0: 20 Diamond");
            hub.expect("slot 1: 1 Iron Sword");

            // With a 1 s timeout and kickOnTimeout, the same wait ends in a kick instead of stale
            // items.
            try (ServerProcess lobby = net.start("lobby", List.of("arrival.timeoutSeconds = 1", "arrival.kickOnTimeout = true"))) {
                lobby.run("join alice", "alice joined the game");
                lobby.expect("alice lost connection: Your data is still being saved by the server you came from. Please try again in a moment.");
                lobby.expect("alice was refused at arrival; nothing saved");
            }
            // The refused arrival must leave no row under server_id lobby.
            try (Connection c = net.connect(); Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM bsp_is_snapshots WHERE server_id = 'lobby'")) {
                assertTrue(rs.next());
                assertEquals(0, rs.getInt(1));
            }
        }
    }

    @Test
    void anUnreachableDatabaseRefusesTheLogin(@TempDir Path dir) {
        // The path and content pairs after the arguments become config files. The database name
        // gets a random 8-character suffix, so no earlier run can have created it.
        try (ServerProcess hub = ServerProcess.start(dir, List.of(),
                "world/serverconfig/bsp_inventorysync-server.toml", "[storage]\nmode = \"mysql\"\nserverId = \"hub\"\n"
                        + "useBspCoreDatabase = false\n[arrival]\ntimeoutSeconds = 1\n",
                "config/bsp_inventorysync-network.toml", "[database]\nhost = \"127.0.0.1\"\ndatabase = \"bsp_test_none_"
                        + UUID.randomUUID().toString().substring(0, 8) + "\"\nuser = \"root\"\n")) {
            hub.run("join alice", "alice joined the game");
            hub.expect("alice lost connection: Your items could not be loaded from the network. Nothing was changed");
            hub.expect("alice was refused at arrival; nothing saved");
        }
    }
}
