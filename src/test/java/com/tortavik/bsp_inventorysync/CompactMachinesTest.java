/*
 * Passes alice and a Compact Machine between hub and pvp, which both load the compactmachines mod.
 * The machine's home mark follows from where it was saved, set or cleared, and each server refuses
 * a machine whose mark names another server. The grave is created on pvp and recovered on hub,
 * which carries the mark across through the grave rather than through the inventory.
 * StorageModsTest supplies the grave-id parsing and the join helper used here.
 */
package com.tortavik.bsp_inventorysync;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compact Machines: a machine with a room gets its home server, is refused elsewhere (used or placed), and invsync
 * machine.
 */
class CompactMachinesTest {

    @Test
    void aMachineGetsItsHomeOnCaptureRestoreAndInGravesAndIsRefusedAway(@TempDir Path dir) {
        try (Network net = new Network(dir)) {
            // recoverAfterDays is read from the config written at hub's first start
            try (ServerProcess hub = net.start("hub", List.of("graves.recoverAfterDays = 0"), "--mods", "compactmachines")) {
                hub.join("alice");
                hub.run("op alice", "Made alice a server operator");
                // A fresh machine has no mark until a save. Leaving hub saves her, so pvp sees the
                // room on hub.
                hub.run("cm give alice normal", "Gave alice a normal machine bound to room 1,0");
                hub.run("as alice invsync machine", "[alice] This machine has no home mark: it counts as this server's"
                        + " until a server saves it.");
                hub.run("leave alice", "alice left the game");
            }
            String grave;
            try (ServerProcess pvp = net.start("pvp", List.of(), "--mods", "compactmachines")) {
                pvp.join("alice");
                pvp.run("op alice", "Made alice a server operator");
                pvp.run("as alice invsync machine", "[alice] This machine's room is on hub.");
                // Using a machine marked for another server is refused with an action-bar message.
                pvp.run("use alice 0 63 0", "[alice, above the hotbar] This Compact Machine's room is on hub. It only works there.");
                pvp.run("as alice invsync machine home pvp", "[alice] This machine's room is now on pvp (was hub).");
                pvp.run("as alice invsync machine clear", "[alice] Home mark cleared (was pvp). It now counts as this"
                        + " server's (pvp): the next save here marks it so, and placed here it opens this server's room"
                        + " at its position, not the one on pvp.");
                // After the clear, the machine counts as pvp's, so this use places it and empties
                // her hand, as the next answer shows.
                pvp.send("use alice 0 63 0"); // placed here: the hand is empty again
                pvp.run("as alice invsync machine", "[alice] Hold a Compact Machine in your main hand.");
                pvp.run("cm give alice tiny", "Gave alice a tiny machine bound to room 1,0");
                // The tiny machine goes into the grave on pvp, which marks it as pvp's. The grave
                // id is kept for recovery on hub.
                grave = StorageModsTest.graveId(pvp.send("die alice").expect(Pattern.compile("grave \\w+ for alice: 1 stack")));
                pvp.run("leave alice", "alice left the game");
            }
            try (ServerProcess hub = net.start("hub", List.of(), "--mods", "compactmachines")) {
                StorageModsTest.joinWithGraves(hub);
                hub.run("as alice grave recover " + grave, "[alice] opened \"alice's grave\"");
                // Taking the single stack empties the grave, so it is removed.
                hub.run("click alice 53", "it is empty and gone");
                hub.send("close alice");
                hub.run("as alice invsync machine", "[alice] This machine's room is on pvp.");
                // Placed as a building tool places it, with no use event: MachineGuard's placement hook refuses it.
                hub.run("place alice 0 64 0", "[alice, above the hotbar] This Compact Machine's room is on pvp. It only works there.");
                hub.expect("alice could not place compactmachines:machine_tiny at 0, 64, 0");
                hub.run("as alice invsync machine home hub", "[alice] This machine's room is now on hub (was pvp).");
                // After its home is set to hub, the same placement succeeds.
                hub.run("place alice 0 64 0", "alice placed compactmachines:machine_tiny at 0, 64, 0");
            }
        }
    }

    @Test
    void withoutCompactMachinesThereIsNoMachineToHold(@TempDir Path dir) {
        // Without the mod, the cm command and the machine items are unknown, and the machine check
        // finds nothing in hand.
        try (ServerProcess hub = ServerProcess.start(dir, List.of())) {
            hub.join("alice");
            hub.run("op alice", "Made alice a server operator");
            hub.run("cm give alice normal", "Unknown or incomplete command");
            hub.run("give alice compactmachines:machine_normal", "unknown item compactmachines:machine_normal");
            hub.run("as alice invsync machine", "[alice] Hold a Compact Machine in your main hand.");
        }
    }
}
