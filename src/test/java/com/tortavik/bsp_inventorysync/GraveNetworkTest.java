/*
 * Runs graves with the sync on across the hub and pvp servers of one Network, checking both the
 * console replies and the bsp_is_graves rows directly through sql. One test makes two graves on
 * hub and recovers one on pvp. It then ages the other by editing its timestamps, so that reloads
 * first put it away and then delete it. Another test ages two graves of an offline owner and
 * checks that she gets a notice for each once back. The last covers the admin commands that list,
 * open, give, remove and return graves.
 */
package com.tortavik.bsp_inventorysync;

import static com.tortavik.bsp_inventorysync.GraveTest.DAY;
import static com.tortavik.bsp_inventorysync.GraveTest.MADE;
import static com.tortavik.bsp_inventorysync.GraveTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Graves with the sync on: kept in the network database, where every server of the network finds them. */
class GraveNetworkTest {

    /** Runs a statement with these values; returns the rows changed, or the count it selects. */
    private static int sql(Network net, String statement, Object... values) throws SQLException {
        try (Connection c = net.connect(); PreparedStatement ps = c.prepareStatement(statement)) {
            // Values bind in order to the ? placeholders, counted from 1.
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            // execute returns false for an update, and its row count is returned. Otherwise the
            // first column of the first row is read, which suits COUNT(*) because it always yields
            // one row.
            if (!ps.execute()) return ps.getUpdateCount();
            try (ResultSet rs = ps.getResultSet()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void aGraveMadeOnHubIsRecoveredOnPvpAndSweptAway(@TempDir Path dir) throws SQLException {
        try (Network net = new Network(dir)) {
            String first;
            String second;
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.join("alice");
                hub.run("give alice minecraft:diamond 4", "Gave");
                hub.run("xp alice 2", "Gave");
                hub.run("die alice", "[alice] Your grave is at 0 64 0 in the Overworld on hub.");
                // id takes the grave id out of the line that MADE matches, for use in later
                // commands and SQL.
                first = id(hub.expect(MADE));
                // It rides the death save into the database.
                hub.expect("grave " + first + " (alice's) is in the database with their snapshot");
                hub.run("tp alice 9 64 9", "Teleported");
                hub.run("give alice minecraft:dirt 1", "Gave");
                hub.send("die alice");
                second = id(hub.expect(MADE));
                hub.expect("grave " + second + " (alice's) is in the database with their snapshot");
                hub.run("leave alice", "alice left the game");
            }
            // Hub is closed by now, and both of alice's graves are still rows in the network
            // database.
            assertEquals(2, sql(net, "SELECT COUNT(*) FROM bsp_is_graves WHERE owner_name = ?", "alice"));
            try (ServerProcess pvp = net.start("pvp", List.of("graves.recoverAfterDays = 0"))) {
                pvp.join("alice");
                pvp.run("as alice grave", "1. hub, the Overworld 9 64 9, just now, 1 stack [Recover]");
                // The first grave, made on hub, opens on pvp by its id.
                pvp.run("as alice grave recover " + first, "[alice] opened \"alice's grave\"");
                pvp.expect("27: 4 Diamond");
                pvp.run("click alice 53", "; it is empty and gone");
                // Recovering restores experience as well as items: she is level 1, with the 4
                // diamonds in slot 0.
                pvp.run("inv alice", "alice: level 1,");
                pvp.expect("slot 0: 4 Diamond");

                // The sweep reads the database: untouched for archiveAfterDays, then deleteArchivedAfterDays.
                String older = "UPDATE bsp_is_graves SET died_at = died_at - ?, touched_at = touched_at - ? WHERE id LIKE ?";
                // Going back 31 days passes the 30 days without being opened, so the sweep on the
                // next reload puts the grave away.
                assertEquals(1, sql(net, older, 31 * DAY, 31 * DAY, second + "%"));
                pvp.run("invsync reload", "grave " + second + " (alice's, 1 stack(s)) put away: nobody opened it for 30 days");
                // A grave that has been put away no longer appears in its owner's list.
                pvp.run("as alice grave", "[alice] You have no graves.");
                // Another 31 days passes the 30 days after being put away, so the next sweep
                // deletes the row for good.
                assertEquals(1, sql(net, older, 31 * DAY, 31 * DAY, second + "%"));
                pvp.run("invsync reload",
                        "grave " + second + " (alice's) deleted for good, 30 days after it was put away; it held 1 Dirt");
            }
            assertEquals(0, sql(net, "SELECT COUNT(*) FROM bsp_is_graves WHERE id LIKE ?", second + "%"));
        }
    }

    @Test
    void twoGravesPutAwayInOneSweepLeaveTheOfflineOwnerBothNotices(@TempDir Path dir) throws SQLException {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice");
            for (int x : new int[] {0, 9}) {
                hub.run("tp alice " + x + " 64 0", "Teleported");
                hub.run("give alice minecraft:dirt 1", "Gave");
                hub.send("die alice");
                hub.expect("(alice's) is in the database with their snapshot");
            }
            hub.run("leave alice", "alice left the game");
            // Both rows are aged past 30 days while alice is offline. One reload therefore puts
            // both away and prints a line for each.
            assertEquals(2, sql(net, "UPDATE bsp_is_graves SET died_at = died_at - ?, touched_at = touched_at - ? "
                    + "WHERE owner_name = ?", 31 * DAY, 31 * DAY, "alice"));
            hub.run("invsync reload", "put away: nobody opened it for 30 days");
            hub.expect("put away: nobody opened it for 30 days");
            hub.join("alice");
            // The next sweep's notice pass shows her what waited for her: both graves, one line each.
            hub.run("invsync reload", "[alice] Your grave on hub was put away");
            hub.expect("[alice] Your grave on hub was put away");
        }
    }

    @Test
    void adminsListOpenGiveRemoveAndReturnGraves(@TempDir Path dir) {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice").join("bob");
            hub.run("op bob", "Made bob a server operator");
            // Five graves, each holding 2 of a different item at x 0, 10, 20, 30 and 40, so each
            // id below has its own contents and spot.
            String[] ids = new String[5];
            String[] items = {"diamond", "gold_ingot", "emerald", "apple", "stone"};
            for (int i = 0; i < ids.length; i++) {
                hub.run("tp alice " + 10 * i + " 64 0", "Teleported");
                hub.run("give alice minecraft:" + items[i] + " 2", "Gave");
                hub.send("die alice");
                ids[i] = id(hub.expect(MADE));
            }
            hub.run("invsync graves alice", "alice's graves (5), by id:");
            // alice is not an operator, so the admin command does not exist for her.
            hub.run("as alice invsync graves alice", "[alice] Unknown or incomplete command");
            // The console can list graves, but opening one needs a player.
            hub.run("invsync grave open alice " + ids[0], "A player is required to run this command here");
            // An id that matches none of her graves is refused, and the reply quotes it.
            hub.run("as bob invsync grave open alice 0000000000", "[bob] alice has no grave with the id 0000000000");

            hub.run("as bob invsync grave open alice " + ids[0], "[alice] bob opened your grave on hub.");
            hub.expect("[bob] opened \"alice's grave\"");
            hub.run("click bob 53", "; it is empty and gone");
            hub.run("inv bob", "slot 0: 2 Diamond");

            // A grave that still stands is opened where it stands, not returned.
            hub.run("as bob invsync grave return alice " + ids[1],
                    "[bob] alice's grave " + ids[1] + " still stands (hub, the Overworld 10 64 0): it is opened where it stands.");
            hub.run("as bob invsync grave give alice " + ids[1] + " bob", "[alice] An admin gave your grave to bob.");
            hub.expect("[bob] Gave alice's grave " + ids[1] + " (1 stack(s)) to bob: it is theirs now, recovered with /grave.");
            hub.run("as bob grave", "[bob] 1. hub, could not be placed, just now, 1 stack [Recover]");
            // The block at 10 64 0 is gone: a grave that has been given no longer stands in the
            // world, which is why bob's list says it could not be placed.
            hub.run("break bob 10 64 0", "bob could not break minecraft:air");

            // Removal logs the grave's contents, 2 Emerald, before it is gone.
            hub.run("as bob invsync grave remove alice " + ids[2], "bob removed alice's grave " + ids[2] + ": 2 Emerald");
            hub.expect("[alice] An admin removed your grave on hub.");
            hub.expect("[bob] Removed alice's grave " + ids[2] + " (1 stack(s)); the log lists what it held.");

            // Given back to her, it no longer stands, so it can be returned: at once while she is here ...
            hub.run("as bob invsync grave give alice " + ids[3] + " alice", "[bob] Gave alice's grave");
            hub.run("as bob invsync grave return alice " + ids[3], "[alice] An admin returned your grave: 1 stack.");
            hub.expect("[bob] Returned alice's grave " + ids[3] + ": 1 stack(s).");
            hub.run("inv alice", "slot 0: 2 Apple");
            // ... or at her next login.
            hub.run("as bob invsync grave give alice " + ids[4] + " alice", "[bob] Gave alice's grave");
            hub.run("leave alice", "alice left the game");
            hub.run("as bob invsync grave return alice " + ids[4],
                    "[bob] alice is offline: they get grave " + ids[4] + " back at their next login, on any server.");
            hub.run("join alice", "[alice] An admin returned your grave: 1 stack.");
            hub.run("inv alice", "slot 1: 2 Stone");
            // All five are gone from alice's list: one emptied, one given to bob, one removed and
            // two returned.
            hub.run("as bob invsync graves alice", "[bob] alice has no graves.");
        }
    }
}
