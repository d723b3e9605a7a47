/*
 * Each test builds its own network in a fresh temporary folder and starts one or two server
 * processes. It drives the test mod's /apitest commands and checks the replies, the logged events
 * and, over a JDBC connection, alice's rows in bsp_is_snapshots. ALICE and BOB are the
 * offline-mode ids that apitest's id derives, so database queries and event lines can be matched
 * against them. The helpers at the end script a death below the world, pick grave ids out of the
 * log, cut text between two markers and read one snapshot column.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InventorySyncApi as another mod reaches it: the test mod apitest (src/test, loaded by the stand-in server from the
 * test class path) runs each call from its command /apitest and logs the two events its listeners receive.
 */
class ApiTest {
    /**
     * Built the same way as ApiTestMod.id, so these strings equal the UUIDs the mod uses for alice
     * and bob.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String BOB = UUID.nameUUIDFromBytes("OfflinePlayer:bob".getBytes(StandardCharsets.UTF_8)).toString();

    @Test
    void aRegisteredModuleCarriesItsDataFromHubToPvp(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.run("apitest module", "apitest: module apitest registered");
                hub.join("alice");
                hub.run("apitest note alice kept on hub", "apitest: alice's note is now kept on hub");
                hub.run("leave alice", "alice left the game");
            }
            try (ServerProcess pvp = net.start("pvp", List.of())) {
                pvp.run("apitest module", "apitest: module apitest registered");
                pvp.join("alice");
                pvp.run("apitest note alice", "apitest: alice's note: kept on hub");
            }
        }
    }

    @Test
    void anExcludedItemStaysOnTheServer(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.join("alice");
                // The exclusion is set before the sticks are given, so the stacks given afterwards
                // are subject to it when alice leaves.
                hub.run("apitest exclude minecraft:stick", "apitest: Stick excluded");
                hub.run("give alice minecraft:stick 3", "Gave 3 [Stick] to alice");
                hub.run("give alice minecraft:diamond 5", "Gave 5 [Diamond] to alice");
                hub.run("leave alice", "alice left the game");
            }
            try (ServerProcess pvp = net.start("pvp", List.of())) {
                pvp.join("alice");
                pvp.run("inv alice", "alice: level 0");
                pvp.expect("slot 1: 5 Diamond");
                // The diamonds keep slot 1, behind the slot the sticks held on hub, while no Stick
                // appears anywhere in pvp's output.
                assertFalse(pvp.output().contains("Stick"), pvp.output());
            }
        }
    }

    @Test
    void aTransferSavesWithCauseTransferUntilCancelled(@TempDir Path dir) throws SQLException {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.run("apitest enabled", "apitest: isEnabled true");
            hub.join("alice");
            hub.run("apitest transfer alice pvp", "apitest: beginTransfer alice true");
            // beginTransfer saves at once with cause TRANSFER as v1.
            hub.seen("InventorySavedEvent alice " + ALICE + ": cause TRANSFER, v1,");
            hub.run("apitest cancel alice", "apitest: cancelTransfer alice true");
            // The second cancel finds no transfer left to cancel and returns false.
            hub.run("apitest cancel alice", "apitest: cancelTransfer alice false");
            hub.run("leave alice", "alice left the game");
            // With the transfer cancelled, the logout saves as an ordinary LOGOUT, v2.
            hub.seen("cause LOGOUT, v2,");
            hub.join("alice");
            hub.run("apitest transfer alice pvp", "apitest: beginTransfer alice true");
            hub.run("leave alice", "alice left the game");
            // The second transfer saved v3 with cause TRANSFER, and because it was still pending
            // at logout, that save is also a TRANSFER, v4. This gives the four causes checked
            // below.
            hub.seen("cause TRANSFER, v4,");
            assertEquals(List.of("transfer", "logout", "transfer", "transfer"), column(net, "cause"));
        }
    }

    @Test
    void isSyncingWhileTheDataArrivesAndTheFallbackIsRestored(@TempDir Path dir) {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice");
            hub.run("apitest syncing alice", "apitest: isSyncing alice false");
            hub.run("apitest save alice", "apitest: saveNow alice v1");
            // alice is still on hub, so pvp waits for her data until the arrival timeout, then applies v1
            try (ServerProcess pvp = net.start("pvp", List.of("arrival.timeoutSeconds = 6"))) {
                pvp.run("join alice", "alice joined the game");
                // While pvp waits for data that hub still holds, isSyncing is true, the read shows
                // the stored v1 as not live, edits are BUSY and saveNow returns v0.
                pvp.run("apitest syncing alice", "apitest: isSyncing alice true");
                pvp.run("apitest read alice", "apitest: read alice: online true, server \"pvp\", live false, v1,");
                pvp.run("apitest add alice 1 inventory minecraft:dirt 1",
                        "apitest: edit alice: BUSY, ok false, v0, pinned v0, on \"pvp\": alice's data is still arriving here");
                pvp.run("apitest save alice", "apitest: saveNow alice v0");
                pvp.poll("apitest syncing alice", "apitest: isSyncing alice false");
                // After the 6 s arrival timeout, pvp applies v1 as a fallback and logs it with
                // fallback true.
                pvp.seen("InventoryRestoredEvent alice: v1 from \"hub\", fallback true, failed modules [], totems kept 0");
            }
        }
    }

    @Test
    void readsAPlayerHereLive(@TempDir Path dir) {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice");
            hub.run("give alice minecraft:diamond 20", "Gave 20");
            hub.run("apitest save alice", "apitest: saveNow alice v1");
            // given after the save: only a live read sees it
            hub.run("give alice minecraft:stick 3", "Gave 3");
            String read = hub.run("apitest read alice", "apitest: read alice: online true, server \"hub\", live true, v1, saved at ");
            // Area sizes as reported for a live player: 36 inventory, 4 armor, 1 offhand, 1 cursor
            // and 27 ender chest slots.
            assertTrue(read.endsWith(", areas inventory(36) armor(4) offhand(1) cursor(1) ender_chest(27)"), read);
            hub.expect("apitest:   inventory 0: 20 Diamond");
            hub.expect("apitest:   inventory 1: 3 Stick");
        }
    }

    @Test
    void readsAnOfflinePlayerFromTheLatestSnapshot(@TempDir Path dir) throws SQLException {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice");
            hub.run("give alice minecraft:diamond 20", "Gave 20");
            hub.run("leave alice", "alice left the game");
            hub.seen("cause LOGOUT, v1,");
            String read = hub.run("apitest read alice", "apitest: read alice: online false, server \"hub\", live false, v1, saved at ");
            // The saved-at value printed for an offline read must equal the saved_at column of her
            // first and only snapshot row.
            assertEquals(column(net, "saved_at").get(0), between(read, "saved at ", ","));
            assertTrue(read.endsWith(", areas inventory(36) armor(4) offhand(1) cursor(1) ender_chest(27)"), read);
            hub.expect("apitest:   inventory 0: 20 Diamond");
            // bob never played, so the read completes with an empty result rather than a failure.
            hub.run("apitest read bob", "apitest: read bob: nothing");
        }
    }

    @Test
    void editsAPlayerHereWithEachOutcome(@TempDir Path dir) {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice");
            hub.run("give alice minecraft:diamond 20", "Gave 20");
            // the state before is saved as v1 and pinned, the change as v2
            hub.run("apitest add alice 0 inventory minecraft:diamond 30", "apitest: edit alice: OK, ok true, v2, pinned v1, on \"hub\": "
                    + "Changed alice's items: +30 Diamond to inventory. Saved as v2. The state before is v1 (pinned).");
            // The ender chest has 27 slots, so at most 27 × 64 = 1728 Stone fit, and the 2000 are
            // refused as a whole.
            hub.run("apitest add alice 0 ender_chest minecraft:stone 2000",
                    "apitest: edit alice: NO_ROOM, ok false, v0, pinned v0, on \"hub\": Room for only 1728 of 2000 Stone in ender_chest");
            hub.run("apitest add alice 0 armor minecraft:diamond 1",
                    "apitest: edit alice: REFUSED, ok false, v0, pinned v0, on \"hub\": Items can only be removed from armor here");
            // Slot 0 now holds 50 (20 given plus the 30 just added), so removing 60 is CHANGED and
            // the message reports what the slot really holds.
            hub.run("apitest remove alice 0 inventory 0 minecraft:diamond 60",
                    "apitest: edit alice: CHANGED, ok false, v0, pinned v0, on \"hub\": inventory slot 0 now holds 50 Diamond");
            hub.run("apitest add alice 0 nowhere minecraft:diamond 1",
                    "apitest: edit alice: FAILED, ok false, v0, pinned v0, on \"hub\": There is no area called nowhere.");
            // Removing 45 of the 50 succeeds. The before-state is saved and pinned as v3 and the
            // change as v4, leaving 5 in slot 0.
            hub.run("apitest remove alice 0 inventory 0 minecraft:diamond 45",
                    "apitest: edit alice: OK, ok true, v4, pinned v3, on \"hub\": Changed alice's items: -45 Diamond from inventory slot 0.");
            hub.run("inv alice", "alice: level 0");
            hub.expect("slot 0: 5 Diamond");
        }
    }

    @Test
    void editsAPlayerWhoIsNotHere(@TempDir Path dir) {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice");
            hub.run("give alice minecraft:diamond 20", "Gave 20");
            hub.run("leave alice", "alice left the game");
            hub.seen("cause LOGOUT, v1,");
            try (ServerProcess pvp = net.start("pvp", List.of())) {
                pvp.join("alice");
                // Asked from hub, the read reports alice as online on pvp, and the edit below is
                // answered with ONLINE, pointing to pvp.
                hub.run("apitest read alice", "apitest: read alice: online true, server \"pvp\", live false, v1,");
                hub.run("apitest add alice 1 inventory minecraft:diamond 4",
                        "apitest: edit alice: ONLINE, ok false, v0, pinned v0, on \"pvp\": alice is on pvp; make the change there.");
                pvp.run("leave alice", "alice left the game");
                pvp.seen("cause LOGOUT, v2,");
            }
            // The logout on pvp saved v2, so an edit that still names v1 is CHANGED and reports
            // both versions.
            hub.run("apitest add alice 1 inventory minecraft:diamond 4", "apitest: edit alice: CHANGED, ok false, v0, pinned v0, "
                    + "on \"hub\": alice's data changed since it was read (now v2, read v1); read it again.");
            hub.run("apitest add alice 2 armor minecraft:diamond 1", "apitest: edit alice: REFUSED");
            // Naming v2 succeeds: the change to the saved data becomes v3, and the existing v2 is
            // pinned as the before-state.
            hub.run("apitest add alice 2 inventory minecraft:diamond 4", "apitest: edit alice: OK, ok true, v3, pinned v2, on \"hub\": "
                    + "Changed alice's saved items: +4 Diamond to inventory. Saved as v3; the state before is v2 (pinned).");
            // bob never played: he is named by his id
            hub.run("apitest add bob 0 inventory minecraft:diamond 4", "apitest: edit bob: FAILED, ok false, v0, pinned v0, on \"hub\": "
                    + BOB + " has no saved data to change.");
            hub.join("alice");
            hub.run("inv alice", "alice: level 0");
            // 20 diamonds from before plus the 4 added while she was offline.
            hub.expect("slot 0: 24 Diamond");
        }
    }

    @Test
    void theEventsCarryWhatWasSavedAndRestored(@TempDir Path dir) throws SQLException {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.join("alice");
                // On a first join with nothing stored, the restored event reports v0 and an empty
                // source server.
                hub.seen("InventoryRestoredEvent alice: v0 from \"\", fallback false, failed modules [], totems kept 0");
                hub.run("give alice minecraft:diamond 20", "Gave 20");
                hub.run("apitest save alice", "apitest: saveNow alice v1");
                String saved = hub.seen("InventorySavedEvent alice " + ALICE + ": cause ADMIN, v1, ");
                // The byte count in the event must equal LENGTH(data) of the first row, which is
                // the admin save.
                assertEquals(column(net, "LENGTH(data)").get(0) + " bytes, on hub", saved.substring(saved.indexOf("v1, ") + 4));
                hub.run("leave alice", "alice left the game");
                hub.seen("InventorySavedEvent alice " + ALICE + ": cause LOGOUT, v2, ");
                assertEquals(List.of("admin", "logout"), column(net, "cause"));
            }
            try (ServerProcess pvp = net.start("pvp", List.of())) {
                pvp.join("alice");
                pvp.seen("InventoryRestoredEvent alice: v2 from \"hub\", fallback false, failed modules [], totems kept 0");
            }
        }
    }

    @Test
    void listsAPlayersGravesAndShowsOne(@TempDir Path dir) {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice");
            hub.run("give alice minecraft:diamond 4", "Gave 4");
            hub.run("xp alice 3", "Gave 3");
            hub.run("die alice", "alice died");
            String line = hub.run("apitest graves alice", "apitest:   grave ");
            // A normal death leaves a standing grave at 0 64 0 with one stack, and that grave is
            // neither recoverable nor returnable.
            assertEquals("on hub in minecraft:overworld at 0 64 0, placed true, archived false, 1 stacks, 21 xp, recoverable false, "
                    + "returnable false", line.substring(line.indexOf(" on ") + 1));
            String id = between(line, "grave ", " on");
            hub.run("apitest grave alice " + id, "apitest: graveItems alice " + id + ": 21 xp");
            hub.expect("apitest:   grave 0: 4 Diamond");
            // The same grave id asked for under bob finds nothing, and an unknown id such as nope
            // finds nothing as well.
            hub.run("apitest grave bob " + id, "apitest: graveItems bob " + id + ": nothing");
            hub.run("apitest grave alice nope", "apitest: graveItems alice nope: nothing");
        }
    }

    @Test
    void returnsAGraveNowOrAtTheNextLogin(@TempDir Path dir) {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice");
            hub.run("give alice minecraft:diamond 4", "Gave 4");
            hub.run("die alice", "alice died");
            String standing = between(hub.run("apitest graves alice", "apitest:   grave "), "grave ", " on");
            // A grave that still stands as a block is REFUSED for return.
            hub.run("apitest return alice " + standing, "apitest: returnGrave alice: REFUSED, ok false, returned 0, left 0, 0 xp, "
                    + "on \"hub\": alice's grave " + standing + " still stands");
            hub.run("apitest return alice nope", "apitest: returnGrave alice: NOT_FOUND");
            // a death below the world finds no spot: the grave has no block and is returnable
            hub.run("give alice minecraft:stone 10", "Gave 10");
            dieInTheVoid(hub);
            hub.seen("no spot near 0 -100 0");
            String none = lastGrave(hub);
            hub.seen("grave " + none + " (alice's) is in the database with their snapshot");
            // The blockless grave returns at once while alice is online, giving back its 1 stack,
            // the 10 Stone seen in slot 0 below.
            hub.run("apitest return alice " + none, "apitest: returnGrave alice: OK, ok true, returned 1, left 0, 0 xp, on \"hub\"");
            hub.run("inv alice", "alice: level 0");
            hub.expect("slot 0: 10 Stone");
            dieInTheVoid(hub);
            String queued = lastGrave(hub);
            hub.seen("grave " + queued + " (alice's) is in the database with their snapshot");
            hub.run("leave alice", "alice left the game");
            // With alice offline the return is QUEUED, and the next join delivers it with a chat
            // line, on whichever server she joins.
            hub.run("apitest return alice " + queued, "apitest: returnGrave alice: QUEUED, ok true, returned 0, left 0, 0 xp, on \"hub\": "
                    + "alice is offline: they get grave " + queued + " back at their next login, on any server.");
            hub.run("join alice", "alice joined the game");
            hub.expect("[alice] An admin returned your grave: 1 stack.");
            hub.run("inv alice", "alice: level 0");
            hub.expect("slot 0: 10 Stone");
        }
    }

    @Test
    void withoutSyncOrGraves(@TempDir Path dir) {
        // A single server with graves disabled and no storage config. isEnabled is false, transfer
        // and cancel return false, saveNow gives v0, and edits work only for players on this
        // server, with nothing saved. graves and graveItems fail through answer's failure path,
        // while returnGrave completes with a FAILED result.
        try (ServerProcess s = ServerProcess.start(dir, List.of(), "world/serverconfig/bsp_inventorysync-server.toml",
                "[graves]\nenabled = false\n")) {
            s.run("apitest enabled", "apitest: isEnabled false");
            s.run("join alice", "alice joined the game");
            s.run("apitest transfer alice pvp", "apitest: beginTransfer alice false");
            s.run("apitest cancel alice", "apitest: cancelTransfer alice false");
            s.run("apitest save alice", "apitest: saveNow alice v0");
            s.run("apitest read alice", "apitest: read alice: online true, server \"\", live true, v0, saved at 0,");
            s.run("apitest add alice 0 inventory minecraft:diamond 1", "apitest: edit alice: OK, ok true, v0, pinned v0, on \"\": "
                    + "Changed alice's items: +1 Diamond to inventory. The sync is off here, so it is not saved by this mod.");
            s.run("apitest read bob", "apitest: read bob: nothing");
            s.run("apitest add bob 0 inventory minecraft:diamond 1", "apitest: edit bob: FAILED, ok false, v0, pinned v0, on \"\": "
                    + BOB + " is not on this server, and changing a player who is not here needs the sync on.");
            s.run("apitest graves alice", "apitest: graves alice failed: graves are off on this server");
            s.run("apitest grave alice x", "apitest: graveItems alice failed: graves are off on this server");
            s.run("apitest return alice x", "apitest: returnGrave alice: FAILED, ok false, returned 0, left 0, 0 xp, on \"\": "
                    + "Graves are off on this server.");
        }
    }

    /** Alice dies below the world after a login there, so no ground she stood on gives her grave a spot either. */
    private static void dieInTheVoid(ServerProcess hub) {
        hub.run("tp alice 0 -100 0", "Teleported");
        hub.run("leave alice", "alice left the game");
        hub.join("alice");
        hub.run("die alice", "alice died");
    }

    /** The short id of the newest grave in the log. */
    private static String lastGrave(ServerProcess s) {
        // Keeps the last match, so the newest grave for alice wins; if no line matches, it returns
        // null.
        Matcher m = Pattern.compile("grave (\\w+) for alice").matcher(s.output());
        String id = null;
        while (m.find()) id = m.group(1);
        return id;
    }

    private static String between(String line, String from, String to) {
        // Both markers must be present in line; the end marker is searched only after the start,
        // so an earlier occurrence of it is ignored.
        int start = line.indexOf(from) + from.length();
        return line.substring(start, line.indexOf(to, start));
    }

    /** One column of alice's snapshots, oldest first. */
    private static List<String> column(Network net, String column) throws SQLException {
        List<String> out = new ArrayList<>();
        // column is put into the query as written, so it may be a column name or an expression
        // such as LENGTH(data). Ordering by version puts v1 at index 0.
        try (Connection c = net.connect(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT " + column + " FROM bsp_is_snapshots WHERE player = '" + ALICE + "' ORDER BY version")) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }
}
