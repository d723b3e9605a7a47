/*
 * One server runs alone. Alice gets xp and two effects, then she is teleported to the nether. The
 * test reads the lines sent to her client that are logged between the last effect message and the
 * teleport message.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A change of dimension sends the player's xp and each of their effects to their client again. */
class TeleportResendTest {
    @Test
    void aTripToTheNetherResendsXpAndEachEffect(@TempDir Path dir) {
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            s.run("join alice", "alice joined the game");
            s.run("xp alice 5", "Gave 5 experience levels to alice");
            // The trailing 1 is the amplifier; night vision below gets the default of 0.
            s.run("effect alice speed 30 1", "Applied effect minecraft:speed to alice");
            s.run("effect alice night_vision", "Applied effect minecraft:night_vision to alice");
            s.run("tp alice 0 64 0 minecraft:the_nether", "Teleported alice");
            String out = s.output();
            // Tick counts shrink while the test runs, so ", 590 ticks" and the like are stripped
            // and only name and amplifier are compared.
            List<String> sent = out.substring(out.lastIndexOf("Applied effect"), out.lastIndexOf("Teleported alice"))
                    .lines().filter(l -> l.startsWith("[alice]")).map(l -> l.replaceAll(", \\d+ ticks", "")).toList();
            // The xp bar comes first, then the effects in the order they were applied.
            assertEquals(List.of("[alice] xp bar: level 5, total 0, progress 0.0",
                    "[alice] effect minecraft:speed, amplifier 1",
                    "[alice] effect minecraft:night_vision, amplifier 0"), sent);
        }
    }
}
