package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code invsync give} at the console: straight in, the waiting popup, and the rows that follow a player. */
class GiveTest {
    @Test
    void withSyncOffGivesHereDepositAndCancelWork(@TempDir Path dir) {
        try (ServerProcess s = ServerProcess.start(dir, List.of("--mods", "bsp_core"))) {
            s.join("alice");
            // Refusals stop the whole command: had they given anything, the 130 would not all fit.
            s.run("invsync give alice bsp_core:shatter_totem 1", "A Shatter Totem cannot be given.");
            s.run("invsync give alice minecraft:diamond 6401", "At most 100 stacks (6400) can be given at once.");
            s.run("invsync give alice minecraft:iron_sword 101", "At most 100 stacks (100) can be given at once.");
            s.run("invsync give alice minecraft:diamond 130", "Gave 130 Diamond to alice.");
            s.run("inv alice", "slot 2: 2 Diamond");

            // Bob has one free slot.
            s.join("bob");
            s.run("give bob minecraft:dirt 2240", "Gave 2240 [Dirt] to bob");
            s.run("invsync give bob minecraft:diamond 130", "[bob] opened \"Items waiting for you\"");
            s.expect("130 Diamond for bob: 64 went straight in; 66 are waiting until they make room.");
            // Deposit without room moves nothing.
            s.run("click bob 26", "2 more free slots needed");
            // Bob drops a stack of dirt: Deposit puts the 64 in, the 2 keep waiting.
            s.run("click bob 30", "[bob] cursor: 64 Dirt");
            s.run("click bob -999", "[bob] cursor: empty");
            s.run("click bob 26", "1 more free slot needed");
            s.run("click bob 18", "[bob] 1 stack waits for you; you will be asked again at your next login.");
            // A fresh join asks again; with room, Deposit takes the rest and closes the popup.
            s.run("leave bob", "bob left the game");
            s.run("join bob", "[bob] opened \"Items waiting for you\"");
            s.run("click bob 31", "[bob] cursor: 64 Dirt");
            s.run("click bob -999", "[bob] cursor: empty");
            s.run("click bob 26", "[bob] menu closed");
            s.run("inv bob", "slot 13: 2 Diamond");
            s.expect("slot 35: 64 Diamond");
            // A finished deposit is no Cancel.
            assertFalse(s.output().contains("[bob] 0 stacks wait"), s.output());
        }
    }

    @Test
    void rowsFollowThePlayerToTheirServerOrTheirNextLogin(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            ServerProcess hub = net.start("hub", List.of("give.pollSeconds = 1"));
            ServerProcess pvp = net.start("pvp", List.of("give.pollSeconds = 1"));
            // The hub knows their names from an earlier visit.
            hub.join("alice").join("bob").run("leave alice", "alice left the game");
            hub.run("leave bob", "bob left the game");
            pvp.join("alice");
            hub.run("invsync give alice minecraft:diamond 130", "130 Diamond for alice: 130 are on the way to pvp.");
            pvp.poll("inv alice", "slot 2: 2 Diamond");
            hub.run("invsync give bob minecraft:emerald 10", "10 Emerald for bob: 10 are waiting for their next login.");
            pvp.join("bob");
            pvp.poll("inv bob", "slot 0: 10 Emerald");

            // Here with no room: the popup; her Cancel is stored for every server.
            pvp.run("give alice minecraft:dirt 2112", "Gave 2112 [Dirt] to alice");
            pvp.run("invsync give alice minecraft:gold_ingot 5", "[alice] opened \"Items waiting for you\"");
            pvp.expect("5 Gold Ingot for alice: 5 are waiting until they make room.");
            pvp.run("click alice 18", "[alice] 1 stack waits for you");
            pvp.run("leave alice", "alice left the game");
            // A fresh join on the hub clears it and asks again.
            hub.run("join alice", "[alice] opened \"Items waiting for you\"");
        }
    }
}
