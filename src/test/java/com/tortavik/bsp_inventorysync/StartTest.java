/*
 * Starts one server with no extra mods and checks the startup log line and the default config
 * files written on first start. It then checks the console's status reply, a joined player's empty
 * grave list, and that alice gets status only once she is op. Stop is typed rather than left to
 * close, so that her leaving and "Stopped." can be awaited. A non-empty ops.json afterwards shows
 * that the op was saved.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod loads in the stand-in server, writes its configs, and its commands answer through the dispatcher. */
class StartTest {
    @Test
    void loadsAndAnswersCommands(@TempDir Path dir) throws Exception {
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            assertTrue(s.output().contains("loaded: 7 data modules registered"), s.output());
            assertTrue(Files.readString(dir.resolve("config/bsp_inventorysync-network.toml")).contains("host = \"localhost\""));
            assertTrue(Files.readString(dir.resolve("world/serverconfig/bsp_inventorysync-server.toml")).contains("mode = \"off\""));

            s.run("invsync status", "graves on");
            s.expect("inventory sync is off on this server");
            s.run("join alice", "alice joined the game");
            s.run("as alice grave", "[alice] You have no graves.");
            s.run("as alice invsync status", "[alice] Unknown or incomplete command");
            s.run("op alice", "Made alice a server operator");
            s.run("as alice invsync status", "[alice] inventory sync is off on this server");
            // Once the process has ended this way, close finds it dead and does nothing.
            s.send("stop").expect("alice left the game");
            s.expect("Stopped.");
        }
        assertFalse(Files.readString(dir.resolve("ops.json")).isEmpty());
    }
}
