/*
 * One test runs two servers, one after the other, on the same network: alice gets items, xp levels
 * and creative mode on hub and leaves, then hub is closed and pvp must show her the same on
 * joining.
 */
package com.tortavik.bsp_inventorysync;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player's data follows them from one server of the network to another. */
class SyncTest {
    @Test
    void inventoryXpAndGameModeTravelFromHubToPvp(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.join("alice");
                hub.run("give alice minecraft:diamond 20", "Gave 20 [Diamond] to alice");
                hub.run("give alice minecraft:iron_sword", "Gave 1 [Iron Sword] to alice");
                hub.run("xp alice 5", "Gave 5 experience levels to alice");
                hub.run("gamemode alice creative", "Set alice's game mode to creative");
                // She leaves while hub still runs, so her data is saved at logout, before pvp
                // starts.
                hub.run("leave alice", "alice left the game");
            }
            try (ServerProcess pvp = net.start("pvp", List.of())) {
                pvp.join("alice");
                pvp.run("inv alice", "alice: level 5, creative");
                // The diamonds were given first, so they fill slot 0 and the sword slot 1.
                pvp.expect("slot 0: 20 Diamond");
                pvp.expect("slot 1: 1 Iron Sword");
            }
        }
    }
}
