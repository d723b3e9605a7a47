/*
 * Checks what three storage mods add to a player: curio slots, backpack contents and dank
 * contents. A shared helper fills a backpack and a dank through menus. One test moves the result
 * from hub to pvp and reads it back through the API's areas. Another puts it in a grave on hub and
 * recovers the grave on pvp, reopening both containers. The last test runs without the mods, where
 * their commands and items are refused and only vanilla inventory areas appear.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Curios, Sophisticated Backpacks and Dank Storage: their contents travel, ride in graves, and show in the API. */
class StorageModsTest {
    /**
     * Passed as one value after --mods.
     */
    private static final String MODS = "curios,sophisticatedbackpacks,dankstorage";

    /** Ten diamonds into a backpack (ending in the main inventory) and twenty gold blocks into a dank (in hand). */
    private static void fillBackpackAndDank(ServerProcess s) {
        // The backpack lands in slot 0 and the diamonds in slot 1, so the use below opens the
        // backpack held in hand.
        s.run("give alice sophisticatedbackpacks:backpack", "Gave 1 [Backpack] to alice");
        s.run("give alice minecraft:diamond 10", "Gave 10 [Diamond] to alice");
        s.run("use alice 0 63 0", "[alice] opened \"Backpack\"");
        // Slot 36 of her own screen is hotbar slot 0, so that shift-click moves the backpack into
        // the main inventory, at slot 9 per the checks below. These sends are not awaited; the
        // final inv checks confirm where everything ended.
        s.send("click alice 55 shift").send("close alice").send("click alice 36 shift");
        // Slot 0 is free again, so the dank goes to the hand and the gold then goes inside it.
        s.run("give alice dankstorage:dank_3", "Gave 1 [Dank 3] to alice");
        s.run("give alice minecraft:gold_block 20", "Gave 20 [Gold Block] to alice");
        s.run("use alice 0 63 0", "[alice] opened \"Dank 3\"");
        s.send("click alice 55 shift").send("close alice");
        s.run("inv alice", "alice: level 0");
        s.expect("slot 0: 1 Dank 3");
        s.expect("slot 9: 1 Backpack");
    }

    @Test
    void curioSlotsBackpackAndDankContentsTravelFromHubToPvpAndShowInTheApi(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of(), "--mods", MODS)) {
                hub.join("alice");
                hub.run("curios replace ring 0 alice with minecraft:emerald", "Replaced ring slot 0 of alice with Emerald");
                fillBackpackAndDank(hub);
                hub.run("leave alice", "alice left the game");
            }
            try (ServerProcess pvp = net.start("pvp", List.of(), "--mods", MODS)) {
                pvp.join("alice");
                pvp.send("apitest read alice");
                // Only its presence is checked: the read lists this area before the item lines.
                pvp.expect("curios_cosmetic/ring(");
                pvp.expect("  inventory 0: 1 Dank 3");
                pvp.expect("  inventory 9: 1 Backpack");
                pvp.expect("  curios/ring 0: 1 Emerald");
                // The backpack's area key ends in a 36-character UUID and the dank's in a number,
                // so both are matched by pattern.
                pvp.expect(Pattern.compile("  backpack/[0-9a-f-]{36} 0: 10 Diamond"));
                pvp.expect(Pattern.compile("  dank/\\d+ 0: 20 Gold Block"));
            }
        }
    }

    @Test
    void aGraveCarriesBackpackAndDankContentsAndGivesThemBackOnAnotherServer(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            String grave;
            try (ServerProcess hub = net.start("hub", List.of(), "--mods", MODS)) {
                hub.join("alice");
                fillBackpackAndDank(hub);
                hub.send("die alice");
                // Two stacks: the backpack and the dank, each carrying its contents inside it
                // rather than as separate stacks.
                grave = graveId(hub.expect(Pattern.compile("grave \\w+ for alice: 2 stack")));
                hub.run("leave alice", "alice left the game");
            }
            // This line goes into the [graves] section, so the grave made on hub can be recovered
            // at once from pvp.
            try (ServerProcess pvp = net.start("pvp", List.of("graves.recoverAfterDays = 0"), "--mods", MODS)) {
                joinWithGraves(pvp);
                pvp.run("as alice grave recover " + grave, "[alice] opened \"alice's grave\"");
                // Slot 53 is Take all, which puts each stack back in its slot: the dank in 0 and
                // the backpack in 9.
                pvp.run("click alice 53", "it is empty and gone");
                pvp.send("close alice");
                pvp.run("use alice 0 63 0", "[alice] opened \"Dank 3\"");
                pvp.expect("0: 20 Gold Block");
                // Shift-clicking hotbar slot 0 (36) sends the dank into the main inventory.
                // Shift-clicking slot 9 then brings the backpack to the free hotbar slot 0, so the
                // next use opens it.
                pvp.send("close alice").send("click alice 36 shift").send("click alice 9 shift");
                pvp.run("use alice 0 63 0", "[alice] opened \"Backpack\"");
                pvp.expect("0: 10 Diamond");
            }
        }
    }

    @Test
    void withoutTheModsOnlyTheVanillaAreasTravelAndGravesStillWork(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            String grave;
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.join("alice");
                // Without the mods, their command and items are refused, so the grave holds only
                // the diamonds.
                hub.run("curios replace ring 0 alice with minecraft:emerald", "Unknown or incomplete command");
                hub.run("give alice sophisticatedbackpacks:backpack", "unknown item sophisticatedbackpacks:backpack");
                hub.run("give alice dankstorage:dank_3", "unknown item dankstorage:dank_3");
                hub.run("give alice minecraft:diamond 10", "Gave 10 [Diamond] to alice");
                hub.send("die alice");
                grave = graveId(hub.expect(Pattern.compile("grave \\w+ for alice: 1 stack")));
                // Given after death, the gold takes slot 0, so the recovered diamonds go to the
                // next free slot, 1.
                hub.run("give alice minecraft:gold_block 20", "Gave 20 [Gold Block] to alice");
                hub.run("leave alice", "alice left the game");
            }
            try (ServerProcess pvp = net.start("pvp", List.of("graves.recoverAfterDays = 0"))) {
                joinWithGraves(pvp);
                pvp.run("as alice grave recover " + grave, "[alice] opened \"alice's grave\"");
                pvp.run("click alice 53", "it is empty and gone");
                pvp.send("close alice").send("apitest read alice");
                String read = pvp.expect("read alice: ");
                pvp.expect("  inventory 0: 20 Gold Block");
                pvp.expect("  inventory 1: 10 Diamond");
                pvp.run("inv alice", "alice: level 0");
                // The read's header line must name none of the mod areas.
                assertFalse(read.matches(".*(curios|backpack|dank).*"), read);
            }
        }
    }

    /** alice joins and her data has arrived (she has a grave, so /grave lists it). */
    static void joinWithGraves(ServerProcess s) {
        // Waits until the grave list arrives, since commands are refused while her data is still
        // loading.
        s.run("join alice", "alice joined the game");
        s.poll("as alice grave", "[alice] Your graves");
    }

    /** The short id in a log line "grave 1a2b3c4d for alice: ...". */
    static String graveId(String line) {
        // Accepts an id of any length of word characters.
        Matcher m = Pattern.compile("grave (\\w+) for").matcher(line);
        if (!m.find()) throw new AssertionError(line);
        return m.group(1);
    }
}
