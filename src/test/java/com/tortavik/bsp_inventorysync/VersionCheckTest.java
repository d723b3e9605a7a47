package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The version channel: a server takes only clients of the mod's own version; a client also takes a server without it. */
class VersionCheckTest {
    private static final ResourceLocation CHANNEL = new ResourceLocation("bsp_inventorysync", "main");

    @Test
    void aServerRefusesAClientOfAnotherVersion(@TempDir Path dir) throws IOException {
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            s.run("join alice " + modVersion(), "alice joined the game");
            s.run("join bob 0.0.1", "bob lost connection: mismatched mod channel list [bsp_inventorysync:main]");
            s.run("inv bob", "no player bob is online");
        }
    }

    /** The client's side of the login check, on this process's registry (no second server to connect to here). */
    @Test
    void aClientTakesAServerWithoutTheChannelButNotAnotherVersion() throws IOException {
        if (!NetworkRegistry.versions().containsKey(CHANNEL)) VersionCheck.register(modVersion());
        assertEquals(List.of(), NetworkRegistry.validateServerChannels(Map.of()));
        assertEquals(List.of(), NetworkRegistry.validateServerChannels(Map.of(CHANNEL, modVersion())));
        assertEquals(List.of(CHANNEL), NetworkRegistry.validateServerChannels(Map.of(CHANNEL, "0.0.1")));
    }

    /** The version in this mod's built mods.toml (the test mod has one of its own). */
    private static String modVersion() throws IOException {
        for (var url : java.util.Collections.list(VersionCheckTest.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            try (InputStream in = url.openStream()) {
                String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("(?m)^version=\"([^\"]+)\"").matcher(toml);
                if (toml.contains("[[mods]]\nmodId=\"bsp_inventorysync\"") && m.find()) return m.group(1);
            }
        }
        throw new AssertionError("no version in mods.toml");
    }
}
