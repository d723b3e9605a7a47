package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The saves while a player stays: save-all, auto-save of changed players only, death and respawn. */
class AutosaveTest {
    @Test
    void saveAllAutosaveOfChangedPlayersAndDeath(@TempDir Path dir) throws Exception {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.join("alice");
                hub.join("bob");
                hub.run("give alice minecraft:diamond 20", "Gave 20 [Diamond] to alice");
                hub.run("save-all", "Saved the game");
                waitFor(net, "world_save", 2);
                hub.run("leave alice", "alice left the game");
            }
            try (ServerProcess pvp = net.start("pvp", List.of("storage.autosaveSeconds = 1"))) {
                pvp.join("alice");
                // what arrived is what was saved: unchanged, she is skipped
                pvp.poll("invsync status", "auto-saves written 0, skipped 2");
                pvp.run("give alice minecraft:diamond", "Gave 1 [Diamond] to alice");
                pvp.poll("invsync status", "auto-saves written 1,");
                waitFor(net, "autosave", 1);
                pvp.run("die alice", "alice died");
                waitFor(net, "death", 2);
            }
        }
    }

    /** Waits until the database holds this many snapshots of the cause, and fails if it ends with another count. */
    private static void waitFor(Network net, String cause, int count) throws SQLException, InterruptedException {
        int n = 0;
        for (int i = 0; i < 100 && n < count; i++) {
            Thread.sleep(100);
            try (Connection c = net.connect();
                 PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM bsp_is_snapshots WHERE cause = ?")) {
                ps.setString(1, cause);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    n = rs.getInt(1);
                }
            }
        }
        assertEquals(count, n, cause);
    }
}
