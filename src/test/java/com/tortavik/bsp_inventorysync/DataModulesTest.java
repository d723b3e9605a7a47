/*
 * Checks that every vanilla data module travels from hub to pvp, except the paths excluded by
 * EXCLUDE or by the mod itself. Each server's player file is seeded before its first start, from
 * base with hubPlayer or pvpPlayer on top. Both servers run CounterMod as their main, so the
 * seeded ForgeCaps entries have capabilities to load into. After alice joins and leaves each
 * server, pvp's console answer is compared through inv, and pvp's own player and advancement files
 * are read back to check each module.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every vanilla data module travels from hub to pvp, less what the sync exclusion lists name. What the console can't
 * set is seeded into hub's player file (world/playerdata, world/advancements) before its first start; pvp's files
 * are read after she leaves there.
 */
class DataModulesTest {
    /**
     * This is the name-based UUID that offline-mode servers give alice, so the seeded files carry
     * the name her join looks for.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8));
    /**
     * Only the local keys are excluded. The known and counter keys act as controls that must
     * travel.
     */
    private static final List<String> EXCLUDE = List.of("sync.excludeForgeData = [\"examplemod:local\"]",
            "sync.excludeCapabilities = [\"bsp_test:local\"]");

    @Test
    void everyModuleTravelsFromHubToPvpLessTheExclusions(@TempDir Path dir) throws IOException {
        try (Network net = new Network(dir)) {
            // Must be set before the first start, so that both servers attach the bsp_test
            // capabilities that the seeded ForgeCaps name.
            net.main = CounterMod.class.getName();
            seed(net.folder("hub"), hubPlayer(), "{\"minecraft:story/mine_stone\":{\"criteria\":{\"get_stone\":"
                    + "\"2024-01-01 00:00:00 +0000\"},\"done\":true},\"DataVersion\":3465}");
            // pvp gets no advancements file, so finding mine_stone there later can only come from
            // the sync.
            seed(net.folder("pvp"), pvpPlayer(), null);
            try (ServerProcess hub = net.start("hub", EXCLUDE)) {
                hub.join("alice");
                hub.run("leave alice", "alice left the game");
            }
            try (ServerProcess pvp = net.start("pvp", EXCLUDE)) {
                pvp.join("alice");
                pvp.run("inv alice", "alice: level");
                pvp.run("leave alice", "alice left the game");
                // pvp's own apple is gone: the snapshot replaced what she had there
                assertEquals("alice: level 4, creative, health 13.0, food 7 at 0, 64, 0 in minecraft:overworld\n"
                        + "  slot 0: 20 Diamond\n  slot 36: 1 Iron Boots\n  slot 39: 1 Iron Helmet\n  slot 40: 3 Bread\n"
                        + "  ender chest 4: 9 Gold Ingot", inv(pvp.output()));
            }
            Path world = net.folder("pvp").resolve("world");
            // pvp writes her file when she leaves, so this is what pvp made of the snapshot.
            CompoundTag saved = NbtIo.m_128937_(world.resolve("playerdata/" + ALICE + ".dat").toFile());

            CompoundTag effect = saved.m_128437_("ActiveEffects", 10).m_128728_(0);
            assertEquals("minecraft:speed", effect.m_128461_("forge:id"));
            assertEquals(1, effect.m_128445_("Amplifier"));

            CompoundTag data = saved.m_128469_("ForgeData");
            // known travelled from hub, because pvp's seed had none.
            assertEquals("spawn", data.m_128461_("examplemod:known"));
            assertEquals("pvp-side", data.m_128461_("examplemod:local"), "an excluded path stays as it was on pvp");
            // TotemGranted exists only in hub's seed, so its presence shows that the other
            // PlayerPersisted keys travelled around the excluded one.
            assertTrue(data.m_128469_("PlayerPersisted").m_128471_("bsp_core:TotemGranted"));
            // LastMainPos is not in EXCLUDE, yet hub's 12345 did not replace pvp's 999.
            assertEquals(999L, data.m_128469_("PlayerPersisted").m_128454_("bsp_core:LastMainPos"),
                    "an always-excluded path stays as it was on pvp");

            CompoundTag caps = saved.m_128469_("ForgeCaps");
            // The counter carries hub's 7 over pvp's 1, while the excluded local keeps pvp's 3,
            // not hub's 9.
            assertEquals(7, caps.m_128469_("bsp_test:counter").m_128451_("Value"));
            assertEquals(3, caps.m_128469_("bsp_test:local").m_128451_("Value"), "an excluded capability stays");

            String advancements = Files.readString(world.resolve("advancements/" + ALICE + ".json"));
            assertTrue(advancements.contains("\"minecraft:story/mine_stone\":{\"criteria\":{\"get_stone\""), advancements);
        }
    }

    /** The last `inv alice` answer: its first line and the slot lines after it. */
    private static String inv(String output) {
        // lastIndexOf picks the final inv answer. If no answer is in the output, it returns -1 and
        // substring throws.
        String from = output.substring(output.lastIndexOf("alice: level"));
        StringBuilder b = new StringBuilder();
        for (String line : from.split("\n")) {
            // After the first line, the answer ends at the first line without the two-space
            // indent. For example, "alice: level 4…", two slot lines, then a log line gives three
            // lines.
            if (b.length() > 0 && !line.startsWith("  ")) break;
            b.append(b.length() > 0 ? "\n" : "").append(line);
        }
        return b.toString();
    }

    /** Writes her player file (and advancements) into the server's world before its first start. */
    private static void seed(Path server, CompoundTag player, String advancements) throws IOException {
        Path world = server.resolve("world");
        Files.createDirectories(world.resolve("playerdata"));
        NbtIo.m_128944_(player, world.resolve("playerdata/" + ALICE + ".dat").toFile());
        // A null advancements argument writes only the player file.
        if (advancements != null) {
            Files.createDirectories(world.resolve("advancements"));
            Files.writeString(world.resolve("advancements/" + ALICE + ".json"), advancements);
        }
    }

    /** On hub: items, armour, offhand, ender chest, vitals, an effect, mod data and two capabilities. */
    private static CompoundTag hubPlayer() {
        CompoundTag p = base();
        ListTag inventory = new ListTag();
        inventory.add(item(0, "minecraft:diamond", 20));
        inventory.add(item(100, "minecraft:iron_boots", 1));
        inventory.add(item(103, "minecraft:iron_helmet", 1));
        inventory.add(item(150, "minecraft:bread", 3));
        p.m_128365_("Inventory", inventory);
        ListTag ender = new ListTag();
        ender.add(item(4, "minecraft:gold_ingot", 9));
        p.m_128365_("EnderItems", ender);
        // This replaces base's 20, and the expected pvp answer shows 13.0.
        p.m_128350_("Health", 13f);
        p.m_128405_("foodLevel", 7);
        p.m_128405_("XpLevel", 4);
        p.m_128405_("playerGameType", 1);
        CompoundTag speed = new CompoundTag();
        speed.m_128405_("Id", 1);
        speed.m_128344_("Amplifier", (byte) 1);
        speed.m_128405_("Duration", 1_000_000);
        ListTag effects = new ListTag();
        effects.add(speed);
        p.m_128365_("ActiveEffects", effects);
        // PlayerPersisted sits inside ForgeData, as the ForgeData checks read it back.
        CompoundTag persisted = new CompoundTag();
        persisted.m_128379_("bsp_core:TotemGranted", true);
        persisted.m_128356_("bsp_core:LastMainPos", 12345L);
        CompoundTag data = new CompoundTag();
        data.m_128359_("examplemod:known", "spawn");
        data.m_128359_("examplemod:local", "hub-side");
        data.m_128365_("PlayerPersisted", persisted);
        p.m_128365_("ForgeData", data);
        p.m_128365_("ForgeCaps", caps(7, 9));
        return p;
    }

    /** On pvp before she comes: other items, and the values the exclusions keep there. */
    private static CompoundTag pvpPlayer() {
        CompoundTag p = base();
        ListTag inventory = new ListTag();
        // This apple must not survive the arrival, which proves that the snapshot replaces the
        // inventory rather than merging with it.
        inventory.add(item(5, "minecraft:apple", 1));
        p.m_128365_("Inventory", inventory);
        CompoundTag persisted = new CompoundTag();
        persisted.m_128356_("bsp_core:LastMainPos", 999L);
        CompoundTag data = new CompoundTag();
        data.m_128359_("examplemod:local", "pvp-side");
        data.m_128365_("PlayerPersisted", persisted);
        p.m_128365_("ForgeData", data);
        p.m_128365_("ForgeCaps", caps(1, 3));
        return p;
    }

    /**
     * Sets a position, a dimension and full health shared by both seeds. The expected answer
     * reports this position as 0, 64, 0.
     */
    private static CompoundTag base() {
        CompoundTag p = new CompoundTag();
        ListTag pos = new ListTag();
        for (double d : new double[] {0.5, 64, 0.5}) pos.add(DoubleTag.m_128500_(d));
        p.m_128365_("Pos", pos);
        p.m_128359_("Dimension", "minecraft:overworld");
        p.m_128350_("Health", 20f);
        return p;
    }

    private static CompoundTag caps(int counter, int local) {
        CompoundTag caps = new CompoundTag();
        // Each row pairs a capability key with its Value, and the casts turn the Object cells back
        // into a String and an Integer.
        for (var e : new Object[][] {{"bsp_test:counter", counter}, {"bsp_test:local", local}}) {
            CompoundTag c = new CompoundTag();
            c.m_128405_("Value", (Integer) e[1]);
            caps.m_128365_((String) e[0], c);
        }
        return caps;
    }

    private static CompoundTag item(int slot, String id, int count) {
        CompoundTag t = new CompoundTag();
        // Slot and Count are stored as bytes and id as a string.
        t.m_128344_("Slot", (byte) slot);
        t.m_128359_("id", id);
        t.m_128344_("Count", (byte) count);
        return t;
    }
}
