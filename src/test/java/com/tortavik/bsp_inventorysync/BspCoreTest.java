package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BSP-Core: live totems stay out of snapshots and graves, its database settings, its player and season resets. */
class BspCoreTest {

    @Test
    void aLiveTotemStaysOutOfSnapshotsAndGravesAndIsGivenBackOnce(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of(), "--mods", "bsp_core")) {
                hub.join("alice");
                hub.run("give alice bsp_core:shatter_totem", "Gave 1 [Shatter Totem] to alice");
                hub.run("give alice minecraft:diamond 5", "Gave 5 [Diamond] to alice");
                hub.run("leave alice", "alice left the game");
            }
            try (ServerProcess pvp = net.start("pvp", List.of(), "--mods", "bsp_core")) {
                pvp.join("alice");
                // The totem was held back from the snapshot, so pvp shows only the diamonds in
                // slot 1 and nothing mentions Shatter Totem.
                pvp.run("inv alice", "slot 1: 5 Diamond");
                assertFalse(pvp.output().contains("Shatter Totem"), pvp.output());
                pvp.run("give alice minecraft:diamond 2", "Gave 2 [Diamond] to alice");
                pvp.run("leave alice", "alice left the game");
            }
            try (ServerProcess hub = net.start("hub", List.of(), "--mods", "bsp_core")) {
                hub.join("alice");
                // Back on hub the totem is in slot 0 again, and the diamonds add up to 5 + 2 = 7.
                hub.run("inv alice", "slot 0: 1 Shatter Totem");
                hub.expect("slot 1: 7 Diamond");
                // The grave holds 1 stack, the 7 diamonds, and the totem stays out of it.
                hub.send("die alice").expect(Pattern.compile("grave \\w+ for alice: 1 stack"));
                // output() covers this process only, so exactly one line, the inv answer, may name
                // the totem. A second line would mean it was also given back or buried.
                assertEquals(1, hub.output().lines().filter(l -> l.contains("Shatter Totem")).count(), hub.output());
            }
        }
    }

    @Test
    void withUseBspCoreDatabaseItsDatabaseAndServerIdAreUsedAndWithoutItSyncStaysOff(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            // The first pair sets mysql mode with an empty serverId and useBspCoreDatabase. The
            // second pair is BSP-Core's network config, which supplies the host, the test database
            // and the id hub.
            String[] files = {
                "world/serverconfig/bsp_inventorysync-server.toml",
                "[storage]\nmode = \"mysql\"\nserverId = \"\"\nuseBspCoreDatabase = true\n",
                "config/bsp_core-network.toml",
                "[storage]\nhost = \"127.0.0.1\"\ndatabase = \"" + net.database + "\"\nuser = \"root\"\nserverId = \"hub\"\n"};
            try (ServerProcess hub = ServerProcess.start(net.folder("hub"), List.of("--mods", "bsp_core"), files)) {
                assertContains(hub, "sync started as \"hub\" on mysql 127.0.0.1:3306/" + net.database
                        + " as root, tables bsp_is_* (settings from BSP-Core's config/bsp_core-network.toml");
                hub.join("alice");
                hub.run("give alice minecraft:diamond 3", "Gave 3 [Diamond] to alice");
                hub.run("leave alice", "alice left the game");
            }
            // pvp uses the Network's own config. Finding the 3 diamonds there proves that hub
            // wrote to the same database through BSP-Core's settings.
            try (ServerProcess pvp = net.start("pvp", List.of())) {
                pvp.join("alice");
                pvp.run("inv alice", "slot 0: 3 Diamond");
            }
            // The same folder still holds the empty serverId, but without bsp_core loaded no id
            // comes from its config, so sync stays off.
            try (ServerProcess hub = ServerProcess.start(net.folder("hub"), List.of())) {
                assertContains(hub, "no server id: set storage.serverId here or in BSP-Core's config. Inventory sync is off");
            }
        }
    }

    @Test
    void playerAndSeasonResetsForgetTheGravesAndGivesFromBeforeThem(@TempDir Path dir) throws InterruptedException {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of(), "--mods", "bsp_core")) {
                for (String name : List.of("alice", "bob")) {
                    hub.join(name);
                    hub.run("give " + name + " minecraft:diamond 3", "Gave 3 [Diamond] to " + name);
                    hub.run("die " + name, name + " died");
                    // Each player ends with one grave in the database and one waiting give of 4
                    // emeralds.
                    hub.expect(Pattern.compile("grave \\w+ \\(" + name + "'s\\) is in the database"));
                    hub.run("leave " + name, name + " left the game");
                    hub.run("invsync give " + name + " minecraft:emerald 4", "waiting for their next login");
                }
                Thread.sleep(5_500); // the reset forgets what is older than 5 s before it
                // The player reset counts only alice's waiting stack and grave, and bob's grave is
                // still listed afterwards.
                hub.send("bsp player reset alice").expect(Pattern.compile(
                        "alice was reset here: 1 waiting stack\\(s\\), \\d+ extra\\(s\\), 1 grave\\(s\\) in the database"));
                hub.run("invsync graves bob", "bob's graves (1)");
                // The season reset then finds only what is left: bob's 1 waiting stack and 1
                // grave.
                hub.send("bsp season reset").expect(Pattern.compile(
                        "season reset typed here: 1 waiting stack\\(s\\), \\d+ extra\\(s\\), 1 grave\\(s\\) in the database"));
                for (String name : List.of("alice", "bob")) {
                    hub.join(name);
                    hub.run("inv " + name, name + ": level 0");
                }
                // No slot line may hold an emerald, so both waiting gives were dropped by the
                // resets instead of being delivered at the join.
                assertTrue(hub.output().lines().noneMatch(l -> l.startsWith("  slot") && l.contains("Emerald")), hub.output());
            }
        }
    }

    private static void assertContains(ServerProcess s, String text) {
        // The whole output is the failure message, so a missing line can be seen in context.
        assertTrue(s.output().contains(text), s.output());
    }

    @Test
    void withoutBspCoreTheTotemIsUnknownAndNoResetReachesTheGraves(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.join("alice");
                hub.run("give alice bsp_core:shatter_totem", "unknown item bsp_core:shatter_totem");
                hub.run("give alice minecraft:diamond 3", "Gave 3 [Diamond] to alice");
                hub.run("die alice", "alice died");
                hub.run("bsp player reset alice", "Unknown or incomplete command");
                hub.run("bsp season reset", "Unknown or incomplete command");
                hub.run("as alice grave", "[alice] Your graves (1)");
                // Without the mod, the sync must not report hooking into BSP-Core at all.
                assertFalse(hub.output().contains("listening to BSP-Core"), hub.output());
            }
        }
    }
}
