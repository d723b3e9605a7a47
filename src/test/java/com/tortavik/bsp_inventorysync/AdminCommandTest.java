/*
 * Starts one network and two server processes for the whole class, hub with redis.enabled and pvp
 * without, both with three snapshots kept and autosave set to 0, and drives /invsync at their
 * consoles with run and expect. The static servers are shared by every test, so each test uses a
 * player name no other test uses, and that player's versions start at v1. Two further servers are
 * started inside single tests, one whose database port has nothing listening and one with no
 * storage config, and try-with-resources closes each of them.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The /invsync admin commands (status, save, resync, dump, snapshots, pin, unpin, restore) at the console of two servers
 * of one network: hub with Redis in front of the database, pvp without. Each test has a player of its own.
 */
class AdminCommandTest {
    @TempDir
    static Path dir;
    static Network net;
    static ServerProcess hub;
    static ServerProcess pvp;

    @BeforeAll
    static void start() {
        net = new Network(dir);
        // Both servers keep three snapshots; rotationKeepsSnapshotsKeptAndEveryPinned counts on
        // that limit.
        hub = net.start("hub", List.of("storage.snapshotsKept = 3", "storage.autosaveSeconds = 0", "redis.enabled = true"));
        pvp = net.start("pvp", List.of("storage.snapshotsKept = 3", "storage.autosaveSeconds = 0"));
    }

    @AfterAll
    static void stop() {
        net.close();
    }

    @Test
    void status() throws Exception {
        hub.run("invsync status", "graves on");
        hub.expect("BSP-InventorySync on \"hub\", api 2");
        String store = hub.expect("store: ");
        // The hub store line must name the class's MySQL database and a connected Redis; the check
        // on pvp's line below requires that redis is absent.
        assertTrue(store.contains("mysql 127.0.0.1:3306/" + net.database) && store.contains("; redis 127.0.0.1:6379: connected"), store);
        hub.expect("auto-saves written");
        hub.expect("modules: inventory, ender_chest, experience, game, vitals, advancements, forge");
        hub.expect("BSP-Core: ");
        hub.expect("store ping: ok");
        pvp.run("invsync status", "BSP-InventorySync on \"pvp\", api 2");
        assertFalse(pvp.expect("store: mysql").contains("redis"));
        pvp.expect("snapshots kept 3");
        pvp.expect("store ping: ok");

        // Binding port 0 and closing the socket gives a port that was free a moment ago, so the
        // "down" server's database host is expected to give no answer.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Config files are given as path and content pairs. The server toml turns on mysql with
        // its own database settings, and the network toml points those settings at the free port.
        try (ServerProcess down = ServerProcess.start(dir.resolve("down"), List.of(),
                "world/serverconfig/bsp_inventorysync-server.toml",
                "[storage]\nmode = \"mysql\"\nserverId = \"down\"\nuseBspCoreDatabase = false\n",
                "config/bsp_inventorysync-network.toml",
                "[database]\nhost = \"127.0.0.1\"\nport = " + port + "\ndatabase = \"" + net.database + "\"\nuser = \"root\"\n")) {
            down.run("invsync status", "BSP-InventorySync on \"down\", api 2");
            down.expect("store: mysql 127.0.0.1:" + port + "/");
            down.expect("store ping: no answer");
        }
    }

    @Test
    void save() {
        hub.join("carol");
        // v1 because carol is new and this admin save is her first snapshot; the byte count in
        // brackets varies, so only its digits are matched.
        assertTrue(hub.run("invsync save carol", "saved carol as v").matches("saved carol as v1 \\(\\d+ B\\)"));
        hub.run("invsync save nobody", "nobody is not online here");
    }

    @Test
    void resync() {
        hub.join("dave");
        hub.run("give dave minecraft:diamond 20", "Gave 20 [Diamond] to dave");
        hub.run("leave dave", "dave left the game");
        pvp.join("dave");
        pvp.run("give dave minecraft:diamond 5", "Gave 5 [Diamond] to dave");
        // pvp gave dave 5 diamonds locally, but resync applies hub's v1, saved when he left hub
        // with 20, so slot 0 ends at 20 and not 25.
        pvp.run("invsync resync dave", "applied v1 from hub to dave");
        pvp.run("inv dave", "dave: level");
        assertTrue(pvp.expect("slot 0: ").endsWith("slot 0: 20 Diamond"));
    }

    @Test
    void dump() throws Exception {
        hub.join("erin");
        hub.run("give erin minecraft:diamond 20", "Gave 20 [Diamond] to erin");
        hub.run("invsync dump erin", "erin: ");
        for (String module : List.of("inventory", "ender_chest", "experience", "game", "vitals", "advancements", "forge")) {
            // One size line per module, in the same order as the module list from status.
            hub.expect(Pattern.compile("^  " + module + ": \\d+ B$"));
        }
        String written = hub.expect("written to ");
        // The dump goes under the world folder, named after the player and a stamp of eight and
        // six digits.
        assertTrue(written.matches("written to bsp_inventorysync/dumps/erin-\\d{8}-\\d{6}\\.snbt"), written);
        Path file = net.folder("hub").resolve("world").resolve(written.substring("written to ".length()));
        // The SNBT must contain the 20 diamonds given just before, which shows the dump reflects
        // the live inventory.
        assertTrue(Files.readString(file).contains("Count:20b,id:\"minecraft:diamond\""));
    }

    @Test
    void snapshots() {
        hub.join("frank");
        hub.run("invsync save frank", "saved frank as v1");
        hub.run("invsync pin frank 1", "frank v1 pinned");
        hub.run("leave frank", "frank left the game");
        // frank is offline everywhere now; his history is read from the database on the other server too
        pvp.run("invsync snapshots frank", "frank: 2 snapshot(s)");
        pvp.expect(Pattern.compile("^  v2  logout  from hub  \\d+ s ago  \\d+ B$"));
        pvp.expect(Pattern.compile("^  v1  admin  from hub  \\d+ s ago  \\d+ B  pinned$"));
        pvp.run("invsync snapshots nobody", "nobody has no snapshots");
    }

    @Test
    void pinAndUnpin() {
        hub.join("grace");
        hub.run("invsync save grace", "saved grace as v1");
        hub.run("invsync pin grace 1", "grace v1 pinned; rotation keeps it");
        hub.run("invsync unpin grace 1", "grace v1 unpinned");
        hub.run("invsync snapshots grace", "grace: 1 snapshot(s)");
        // After unpin, the only snapshot's line must no longer carry the pinned mark.
        assertFalse(hub.expect("  v1  ").contains("pinned"));
    }

    @Test
    void restore() {
        hub.join("heidi");
        hub.run("give heidi minecraft:diamond 20", "Gave 20 [Diamond] to heidi");
        hub.run("invsync save heidi", "saved heidi as v1");
        hub.run("give heidi minecraft:diamond 5", "Gave 5 [Diamond] to heidi");
        hub.run("invsync save heidi", "saved heidi as v2");
        // The rollback itself is stored as a new admin snapshot, v3, rather than replacing v2.
        hub.run("invsync restore heidi 1", "rolled heidi back to v1 (admin from hub); saved as v3");
        hub.run("inv heidi", "heidi: level");
        assertTrue(hub.expect("slot 0: ").endsWith("slot 0: 20 Diamond"));
        hub.run("invsync snapshots heidi", "heidi: 3 snapshot(s)");
        hub.expect(Pattern.compile("^  v3  admin  from hub "));
    }

    @Test
    void missingVersion() {
        hub.join("ivan");
        hub.run("invsync save ivan", "saved ivan as v1");
        hub.run("invsync pin ivan 99", "ivan has no snapshot v99");
        hub.run("invsync unpin ivan 99", "ivan has no snapshot v99");
        hub.run("invsync restore ivan 99", "ivan has no snapshot v99");
    }

    @Test
    void rotationKeepsSnapshotsKeptAndEveryPinned() {
        hub.join("judy");
        hub.run("invsync save judy", "saved judy as v1");
        hub.run("invsync pin judy 1", "judy v1 pinned");
        // Saves v2 to v6. With three kept plus the pinned v1, rotation leaves v6, v5, v4 and v1,
        // which is why the list shows 4 snapshots.
        for (int v = 2; v <= 6; v++) hub.run("invsync save judy", "saved judy as v" + v);
        hub.run("invsync snapshots judy", "judy: 4 snapshot(s)");
        for (String v : List.of("v6", "v5", "v4")) assertFalse(hub.expect("  " + v + "  ").contains("pinned"));
        // The pinned v1 outlives rotation even though it is the oldest.
        assertTrue(hub.expect("  v1  ").endsWith("pinned"));
    }

    @Test
    void everyCommandSaysSyncIsOffWhenItIs() {
        // Started with no config files, so storage.mode is not mysql. status still answers, and
        // every other subcommand, even one for an unknown player, gives the same "off" line.
        try (ServerProcess off = ServerProcess.start(dir.resolve("off"), List.of())) {
            off.join("alice");
            off.run("invsync status", "graves on");
            String offLine = "inventory sync is off on this server: storage.mode is not \"mysql\"";
            off.expect(offLine);
            for (String c : List.of("save alice", "resync alice", "dump alice", "snapshots alice", "pin alice 2",
                    "unpin alice 2", "restore alice 2", "save nobody")) {
                off.run("invsync " + c, offLine);
            }
        }
    }
}
