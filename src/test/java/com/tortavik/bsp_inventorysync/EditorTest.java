/*
 * Drives invsync edit end to end on running servers. Each test opens the editor as an operator
 * with "as admin", clicks menu slots by number, and checks the printed replies and the target's
 * inventory listing afterwards. Menu slot 27 shows the player's slot 0 and slot 28 the next one,
 * while menu slot 0 shows slot 9. The slots from 45 on hold the editor's controls. since cuts the
 * console output down for assertions, and offline polls the network database until a player's
 * presence row reads offline.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** invsync edit: an admin edits a player's inventory through the editor menu's clicks. */
class EditorTest {
    @Test
    void onlineEditThroughTheMenu(@TempDir Path dir) {
        try (Network net = new Network(dir); ServerProcess hub = net.start("hub", List.of())) {
            hub.join("alice").join("admin");
            hub.run("give alice minecraft:diamond 5", "Gave 5 [Diamond] to alice");
            hub.run("give alice minecraft:iron_sword", "Gave 1 [Iron Sword] to alice");
            hub.run("op admin", "Made admin a server operator");

            // Cancel closes with nothing changed, and the cursor's stack is not handed to the admin.
            hub.run("as admin invsync edit alice", "[admin] opened \"Editing alice\"");
            hub.run("click admin 28", "cursor: 1 Iron Sword");
            // Slot 52 is Cancel. The reopened editor below still shows the sword at 28, so closing
            // this way wrote nothing back.
            hub.run("click admin 52", "[admin] menu closed");

            hub.run("as admin invsync edit alice", "[admin] opened \"Editing alice\"");
            hub.expect("27: 5 Diamond");
            hub.expect("28: 1 Iron Sword");
            // Right-clicking the 5 Diamond takes 3 onto the cursor and leaves 2 at menu slot 27.
            // That is why alice ends with 2 in slot 0 and 3 in slot 9.
            hub.run("click admin 27 right", "cursor: 3 Diamond");           // halving: the larger half
            hub.run("click admin 0", "0: 3 Diamond");                      // placed in storage slot 9
            // The sword goes onto the cursor and the next click, on Trash, destroys it. This is
            // the removal that the summary reports later.
            hub.run("click admin 28", "cursor: 1 Iron Sword");
            hub.send("click admin 51");                                    // Trash
            // Each click on 47 steps to the next creative tab. On the third click, the tab's items
            // fill the slots from 0, with a torch first.
            hub.run("click admin 47", "47: 1 > Items: Building Blocks");
            hub.run("click admin 47", "47: 1 > Items: Colored Blocks");   // the next creative tab
            hub.run("click admin 47", "0: 1 Torch");
            hub.expect("47: 1 > Items: Functional Blocks");
            hub.run("click admin 0", "cursor: 64 Torch");
            hub.run("click admin 45", "45: 1 > Inventory");
            hub.run("click admin 1 right", "1: 1 Torch");                  // one placed in storage slot 10
            hub.send("click admin 51");
            hub.run("click admin 53", "1: 1 Torch");                       // the confirmation: Added ...
            hub.expect("10: 1 Iron Sword");                                // ... and Removed
            hub.run("click admin 48", "53: 1 Save");                       // Back
            // The first Save only turns slot 53 into a Confirm button naming the target. The
            // change is applied on the next click.
            hub.run("click admin 53", "53: 1 Confirm | Make these changes to alice.");
            // The summary counts net changes only. The diamonds were moved but still total 5 (2
            // plus 3), so they are not listed.
            hub.run("click admin 53", "[admin] Changed alice's inventory: +1 Torch, -1 Iron Sword.");
            // The \\1 backreference requires the restore command to name the same version as the
            // pinned state before the change.
            hub.expect(Pattern.compile("\\[admin] Saved as v\\d+; the state before is v(\\d+) \\(pinned\\): "
                    + "/invsync restore alice \\1 undoes it\\."));

            hub.run("inv alice", "alice: level 0");
            hub.expect("slot 0: 2 Diamond");
            hub.expect("slot 9: 3 Diamond");
            hub.expect("slot 10: 1 Torch");
            // inv admin is sent ahead of a command whose reply is awaited, so its listing is
            // already in the output when since searches for it.
            hub.send("inv admin").run("save-all", "Saved the game");
            String after = since(hub, "alice: level 0");
            assertFalse(after.contains("Iron Sword"), after);
            // An empty admin listing has no slot lines. So neither the stack left on the cursor at
            // Cancel nor any trashed item reached the admin.
            assertFalse(since(hub, "admin: level 0").contains("slot"), "the admin got nothing");
        }
    }

    @Test
    void offlineEditReachesThePlayerOnAnotherServer(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.join("alice");
                hub.run("give alice minecraft:diamond 5", "Gave 5 [Diamond] to alice");
                hub.run("leave alice", "alice left the game");
                hub.join("admin").run("op admin", "Made admin a server operator");
                hub.run("as admin invsync edit alice", "[admin] opened \"Editing alice (offline)\"");
                hub.expect("27: 5 Diamond");
                hub.expect("[admin] Editing alice's saved inventory: v");
                hub.run("click admin 27 right", "cursor: 3 Diamond");
                hub.send("click admin 51");
                hub.run("click admin 53", "10: 3 Diamond");
                hub.run("click admin 53", "[admin] Changed alice's saved inventory: -3 Diamond.");
                hub.expect(Pattern.compile("\\[admin] Saved as v\\d+; the state before is v(\\d+) \\(pinned\\): "
                        + "/invsync restore alice \\1 undoes it while they are online\\. They get the change"));
            }
            // alice has never joined pvp before, so finding 2 Diamond there shows that the offline
            // edit was saved for the whole network.
            try (ServerProcess pvp = net.start("pvp", List.of())) {
                pvp.join("alice");
                pvp.run("inv alice", "alice: level 0");
                pvp.expect("slot 0: 2 Diamond");
            }
        }
    }

    @Test
    void searchOpensOnItsCategoryWithPages(@TempDir Path dir) {
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            s.run("join alice", "alice joined the game");
            s.run("join admin", "admin joined the game");
            s.run("op admin", "Made admin a server operator");
            s.run("as admin invsync edit alice diamond", "[admin] opened \"Editing alice\"");
            s.expect("47: 1 > Items: Search: diamond");
            s.expect("49: 1 Page 1 of 1");
            s.expect("53: 1 Save");
            String shown = since(s, "opened \"Editing alice\"");
            assertTrue(shown.contains("0: 1 Diamond Sword") && !shown.contains("Stone"), shown);
            // Shift-clicking an item puts a full stack straight into alice's inventory, and for a
            // sword that stack is 1.
            s.run("click admin 0 shift", "[admin] menu:");                // a full stack into alice's inventory
            s.run("click admin 45", "27: 1 Diamond Sword");

            // Every item's id holds "minecraft": more than a page.
            s.run("as admin invsync edit alice minecraft", "47: 1 > Items: Search: minecraft");
            s.expect("49: 1 Page 1 of 2");
            s.run("click admin 50", "49: 1 Page 2 of 2");
            // 50 turns the page forward and stops at the last page rather than wrapping; 48 turns
            // it back.
            s.run("click admin 50", "49: 1 Page 2 of 2");
            s.run("click admin 48", "49: 1 Page 1 of 2");
        }
    }

    /** What was printed since the last line holding the text. */
    private static String since(ServerProcess s, String text) {
        // lastIndexOf picks the latest match, so older listings of the same kind are left out. If
        // the text was never printed, it returns -1 and substring throws.
        String out = s.output();
        return out.substring(out.lastIndexOf(text));
    }

    /** Waits until the player's departure is written: their presence row says offline. */
    private static void offline(Network net, String name) {
        // Derives the id the way an offline-mode server does, from "OfflinePlayer:" and the name,
        // so it matches the key in the player column.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        long end = System.currentTimeMillis() + 30_000;
        try (Connection c = net.connect();
             PreparedStatement st = c.prepareStatement("SELECT online FROM bsp_is_players WHERE player = ?")) {
            st.setString(1, id.toString());
            while (System.currentTimeMillis() < end) {
                // The statement is prepared once and rerun every 100 ms. A missing row counts as
                // not yet offline and keeps the loop going.
                try (ResultSet r = st.executeQuery()) {
                    if (r.next() && r.getInt(1) == 0) return;
                }
                Thread.sleep(100);
            }
        } catch (SQLException | InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(name + " is still online in the database");
    }

    @Test
    void refusals(@TempDir Path dir) {
        try (Network net = new Network(dir);
             ServerProcess hub = net.start("hub", List.of());
             ServerProcess pvp = net.start("pvp", List.of())) {
            hub.join("alice").join("admin");
            hub.run("give alice minecraft:diamond 5", "Gave 5 [Diamond] to alice");
            hub.run("op admin", "Made admin a server operator");
            hub.run("as admin invsync edit admin", "[admin] You cannot edit your own inventory here.");
            hub.run("gamemode admin spectator", "Set admin's game mode to spectator");
            hub.run("as admin invsync edit alice", "[admin] Leave spectator mode to use the editor");
            hub.run("gamemode admin survival", "Set admin's game mode to survival");

            // alice's inventory changes while the editor is open.
            hub.run("as admin invsync edit alice", "[admin] opened \"Editing alice\"");
            hub.run("click admin 27", "cursor: 5 Diamond");
            // Giving alice stone while the editor is open makes her live inventory differ from the
            // copy being edited, so the later confirm is refused.
            hub.run("give alice minecraft:stone 3", "Gave 3 [Stone] to alice");
            hub.send("click admin 51").send("click admin 53");
            hub.run("click admin 53", "[admin] alice's inventory changed while you edited; nothing was changed.");

            // Turning spectator closes the editor with no change.
            hub.run("as admin invsync edit alice", "[admin] opened \"Editing alice\"");
            hub.run("click admin 27", "cursor: 5 Diamond");
            hub.run("gamemode admin spectator", "[admin] The editor closed and nothing was changed.");
            hub.run("inv alice", "alice: level 0");
            hub.expect("slot 0: 5 Diamond");
            hub.expect("slot 1: 3 Stone");
            hub.run("inv admin", "admin: level 0, spectator");
            hub.run("gamemode admin survival", "Set admin's game mode to survival");

            // Offline: on another server, then a newer save there while the editor is open.
            hub.run("leave alice", "alice left the game");
            pvp.join("alice");
            hub.run("as admin invsync edit alice", "[admin] alice is on pvp; edit them there.");
            pvp.run("leave alice", "alice left the game");
            // Waits for pvp to record her departure, so that the hub's edit opens on her saved
            // copy instead of finding her on pvp.
            offline(net, "alice");
            hub.run("as admin invsync edit alice", "[admin] opened \"Editing alice (offline)\"");
            // Her join and leave on pvp write a newer save while the hub's editor still holds the
            // older version.
            pvp.join("alice").run("leave alice", "alice left the game");
            offline(net, "alice");
            hub.run("click admin 27", "cursor: 5 Diamond");
            hub.send("click admin 51").send("click admin 53");
            // The confirm is refused and names the newer version, so pvp still shows all 5
            // diamonds below.
            hub.run("click admin 53", "[admin] alice's data changed while you edited (now v");
            pvp.join("alice").run("inv alice", "alice: level 0");
            pvp.expect("slot 0: 5 Diamond");
        }
    }
}
