/*
 * Runs the same death at 50 64 50 twice, in separate folders. With the region guard mod loaded and
 * a border 20 wide around 0, 0, the grave is moved inside. Without the mod, the border command is
 * unknown and the grave stays where she died.
 */
package com.tortavik.bsp_inventorysync;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Region Guard: a border smaller than the world's keeps graves inside it. */
class RegionGuardTest {

    private static void dieAt50(ServerProcess s) {
        s.join("alice");
        s.run("give alice minecraft:diamond 3", "Gave 3 [Diamond] to alice");
        s.run("tp alice 50 64 50", "Teleported alice to 50 64 50");
        s.send("die alice");
    }

    @Test
    void aGraveStaysInsideRegionGuardsBorderAndWithoutItWhereThePlayerDied(@TempDir Path dir) {
        try (ServerProcess s = ServerProcess.start(dir.resolve("with"), List.of("--mods", "bsp_region_guard"))) {
            s.run("regionguard border 0 0 20", "The border of minecraft:overworld is now 20 wide around 0, 0");
            dieAt50(s);
            // Half of 20 puts the edge at 10; the grave lands at 4, six blocks inside it, just as
            // GraveTest sees 24 for a vanilla edge at 30.
            s.expect("[alice] Your grave is at 4 64 4 in the Overworld");
        }
        try (ServerProcess s = ServerProcess.start(dir.resolve("without"), List.of())) {
            s.run("regionguard border 0 0 20", "Unknown or incomplete command");
            dieAt50(s);
            s.expect("[alice] Your grave is at 50 64 50 in the Overworld");
        }
    }
}
