package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client side: the grave's renderer and motes, and the machine tooltip. */
class ClientSideTest {
    @Test
    void aGraveIsDrawnWithItsOwnersHeadAndTextAndSendsUpMotesNearby(@TempDir Path dir) {
        try (ServerProcess s = ServerProcess.start(dir, List.of("--client"))) {
            s.run("join alice", "alice joined the game");
            s.run("join bob", "bob joined the game");
            s.run("give alice minecraft:diamond", "Gave 1 [Diamond] to alice");
            s.run("die alice", "[alice] Your grave is at 0 64 0");
            s.run("look bob 0 64 0", "[bob] sees at 0, 64, 0:");
            // bob's view draws an entity texture for the owner's head, alice's name in white, and
            // a "Public in" line.
            s.expect("vertices of entity_cutout_no_cull[textures/entity/");
            s.expect("text \"alice\" in #FFFFFF");
            s.expect("text \"Public in ");
            s.run("look alice 0 64 0", "[alice] sees at 0, 64, 0:");
            // The owner's own view is checked for the gold open prompt and the rising motes.
            s.expect("text \"Right-click to open\" in #FFD23A");
            // ClientSetup's viewer: motes rise only within 16 blocks of the local player.
            s.expect(Pattern.compile("^  \\d+ particles of dust #(FFD23A|39FF14) in 10 s$"));
            // At x = 17 she is 17 blocks from the grave at x = 0, past the 16-block limit, so no
            // motes are drawn.
            s.run("tp alice 17 64 0", "Teleported alice to 17 64 0");
            s.run("look alice 0 64 0", "[alice] sees at 0, 64, 0:");
            s.expect("no particles in 10 s");
        }
    }

    @Test
    void aMachineTooltipNamesTheServerOfItsRoom(@TempDir Path dir) {
        try (ServerProcess s = ServerProcess.start(dir, List.of("--client", "--mods", "compactmachines"))) {
            s.run("join alice", "alice joined the game");
            s.run("op alice", "Made alice a server operator");
            s.run("cm give alice small", "Gave alice a small machine bound to room 1,0");
            s.run("hover alice 0", "[alice] hovers over slot 0:");
            s.expect("  Machine Small");
            s.run("as alice invsync machine home hub", "[alice] This machine's room is now on hub");
            // The check is case-sensitive, so the command's own answer "room is now on" does not
            // match "Room on". Only a tooltip line could fail it.
            assertFalse(s.output().contains("Room on"), "no line while its home is unknown:\n" + s.output());
            s.run("hover alice 0", "[alice] hovers over slot 0:");
            s.expect("  Machine Small");
            // Once a home is set, the tooltip gains a line that names that server.
            s.expect("  Room on hub");
        }
    }
}
