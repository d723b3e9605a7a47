/*
 * Both tests start one server named hub against a network database and drive it through console
 * commands. The first test puts the connection values in the server config. It then checks the
 * startup output, both config files and the table list. Next it joins alice before a reload and
 * polls the snapshot table until her logout row appears. The second test starts with sync off,
 * rewrites the server config while the server runs, and checks that a reload takes the new mode
 * and snapshot count.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the sync: connection values left in the server config move to the network file, the tables are made
 * on MariaDB, and `invsync reload` starts the sync again and adopts the players online.
 */
class SyncStartTest {
    @Test
    void movedSettingsTablesAndReload(@TempDir Path dir) throws Exception {
        try (Network net = new Network(dir)) {
            Path folder = net.folder("hub");
            // Host, database and user sit under [storage] in the server config; no network file is
            // passed, so startup has only these to move.
            String server = "[storage]\nmode = \"mysql\"\nserverId = \"hub\"\nuseBspCoreDatabase = false\n"
                    + "host = \"127.0.0.1\"\ndatabase = \"" + net.database + "\"\nuser = \"root\"\n";
            try (ServerProcess hub = ServerProcess.start(folder, List.of(),
                    "world/serverconfig/bsp_inventorysync-server.toml", server)) {
                // The startup line must name all three moved keys, in this order, and both file
                // names.
                assertTrue(hub.output().contains("moved storage.host, storage.database, storage.user from"
                        + " bsp_inventorysync-server.toml to config/bsp_inventorysync-network.toml"), hub.output());
                hub.expect("tables ready on mysql 127.0.0.1:3306/" + net.database + " as root");
                String network = Files.readString(folder.resolve("config/bsp_inventorysync-network.toml"));
                assertTrue(network.contains("host = \"127.0.0.1\""), network);
                String moved = Files.readString(folder.resolve("world/serverconfig/bsp_inventorysync-server.toml"));
                assertTrue(moved.contains("host = \"localhost\"") && !moved.contains("127.0.0.1"), moved);
                List<String> tables = new ArrayList<>();
                try (Connection c = net.connect(); Statement st = c.createStatement();
                     ResultSet rs = st.executeQuery("SHOW TABLES")) {
                    while (rs.next()) tables.add(rs.getString(1));
                }
                // The names are sorted before comparing, so the order SHOW TABLES returns does not
                // matter; any extra or missing table fails.
                assertEquals(List.of("bsp_is_extra", "bsp_is_gives", "bsp_is_graves", "bsp_is_players", "bsp_is_snapshots"),
                        tables.stream().sorted().toList());

                // Alice is online before the reload, so the reload has one player to adopt.
                hub.join("alice");
                // The count of 1 is alice, who joined before sync restarted.
                hub.run("invsync reload", "reloaded: sync on as \"hub\", 1 online player(s) adopted");
                hub.run("leave alice", "alice left the game");
                // This message would show that alice was never adopted and her leaving went
                // untracked.
                assertFalse(hub.output().contains("alice was not checked in here"), hub.output());
                String cause = "";
                // The loop polls up to 100 times, 100 ms apart, so about ten seconds in all, and
                // stops at the first non-empty cause; if no row ever appears, cause stays empty
                // and the check below fails.
                for (int i = 0; i < 100 && cause.isEmpty(); i++) {
                    Thread.sleep(100);
                    try (Connection c = net.connect(); Statement st = c.createStatement();
                         ResultSet rs = st.executeQuery("SELECT cause FROM bsp_is_snapshots")) {
                        // Only the first row is read; one logout should leave exactly one
                        // snapshot.
                        if (rs.next()) cause = rs.getString(1);
                    }
                }
                assertEquals("logout", cause);
            }
        }
    }

    @Test
    void reloadTakesTheSettingsChangedOnDisk(@TempDir Path dir) throws Exception {
        try (Network net = new Network(dir)) {
            Path folder = net.folder("hub");
            Path serverConfig = folder.resolve("world/serverconfig/bsp_inventorysync-server.toml");
            // Mode starts off, while the network file already holds the connection with an empty
            // password, so only the mode keeps sync from running.
            try (ServerProcess hub = ServerProcess.start(folder, List.of(),
                    "world/serverconfig/bsp_inventorysync-server.toml",
                    "[storage]\nmode = \"off\"\nserverId = \"hub\"\nuseBspCoreDatabase = false\n",
                    "config/bsp_inventorysync-network.toml",
                    "[database]\nhost = \"127.0.0.1\"\ndatabase = \"" + net.database + "\"\nuser = \"root\"\npassword = \"\"\n")) {
                hub.run("invsync status", "inventory sync is off on this server");
                // Changed on disk while the server runs, as an admin edits it.
                Files.writeString(serverConfig, Files.readString(serverConfig)
                        .replace("mode = \"off\"", "mode = \"mysql\"").replace("snapshotsKept = 16", "snapshotsKept = 7"));
                // No one has joined, so 0 players are adopted.
                hub.poll("invsync reload", "reloaded: sync on as \"hub\", 0 online player(s) adopted");
                // Seven can only come from the edited file, so the reload read the config again
                // from disk.
                hub.run("invsync status", "snapshots kept 7");
            }
        }
    }
}
