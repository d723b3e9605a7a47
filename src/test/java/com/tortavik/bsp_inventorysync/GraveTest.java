package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Graves with the sync off: kept in the world's own data. */
class GraveTest {
    static final long DAY = 86_400_000L;
    static final Pattern MADE = Pattern.compile("grave (\\w{8}) for (\\w+):");

    /** The short id of the grave a log line names. */
    static String id(String line) {
        Matcher m = MADE.matcher(line);
        if (!m.find()) throw new AssertionError(line);
        return m.group(1);
    }

    /**
     * Moves the stored times back by ms. The grave code reads the wall clock (System.currentTimeMillis) and offers
     * no seam, so the graves are made older instead of the clock running faster.
     */
    static void age(Path file, long ms, String... keys) throws IOException {
        CompoundTag root = NbtIo.m_128937_(file.toFile());
        age(root, ms, Set.of(keys));
        NbtIo.m_128944_(root, file.toFile());
    }

    private static void age(Tag t, long ms, Set<String> keys) {
        if (t instanceof CompoundTag c) {
            for (String k : Set.copyOf(c.m_128431_())) {
                if (keys.contains(k)) c.m_128356_(k, c.m_128454_(k) - ms);
                else age(c.m_128423_(k), ms, keys);
            }
        } else if (t instanceof ListTag l) {
            for (Tag e : l) age(e, ms, keys);
        }
    }

    @Test
    void graveStandsAtADrySpotInsideTheBorder(@TempDir Path dir) {
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            s.join("alice").join("bob");
            s.run("give alice minecraft:diamond 3", "Gave");
            s.run("die alice", "[alice] Your grave is at 0 64 0 in the Overworld.");
            // A grave is no floor for the next one: it goes beside it.
            s.run("give alice minecraft:dirt 1", "Gave");
            s.run("die alice", "[alice] Your grave is at -1 64 0 in the Overworld.");
            // A death in the air: the grave stands on the ground below.
            s.run("tp alice 5 70 5", "Teleported");
            s.run("give alice minecraft:apple 1", "Gave");
            s.run("die alice", "[alice] Your grave is at 5 64 5 in the Overworld.");
            s.run("tp alice 40 64 3", "Teleported");
            s.run("give alice minecraft:apple 1", "Gave");
            s.run("die alice", "[alice] Your grave is at 40 64 3 in the Overworld.");
            // Outside a border 60 wide: borderMargin (5) blocks inside its edge at x 30.
            s.run("worldborder set 60", "Set the world border to 60");
            s.run("tp alice 200 70 3", "Teleported");
            s.run("give alice minecraft:apple 1", "Gave");
            s.run("die alice", "[alice] Your grave is at 24 64 3 in the Overworld.");
            s.expect("they died at 200 70 3, outside the world border or within 5 blocks of it, so the grave was put inside");
            // A grave the border now leaves outside is carried inside when the graves start again.
            s.run("invsync reload", "[alice] Your grave stood at the edge of the world, out of reach, so it was moved to 23 64 3");
            // Killed by a player: no grave, the drops fall as vanilla's do.
            s.run("give alice minecraft:apple 1", "Gave");
            s.run("die alice bob", "alice was killed by bob: no grave, the drops fall (PvP)");
            s.run("as alice grave", "[alice] Your graves (5)");
            s.expect("1. the Overworld 24 64 3, just now, 1 stack (from anywhere in 7 days)");
        }
    }

    @Test
    void theMenuPutsStacksBackInTheirSlots(@TempDir Path dir) {
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            s.join("alice");
            s.run("give alice minecraft:diamond 2", "Gave");
            s.run("give alice minecraft:stone 5", "Gave");
            s.run("give alice minecraft:iron_helmet 1", "Gave");
            // The helmet goes on her head (slot 5 of her own inventory screen, inventory slot 39).
            s.run("click alice 38", "cursor: 1 Iron Helmet");
            s.run("click alice 5", "cursor: empty");
            s.run("xp alice 5", "Gave");
            s.run("die alice", "[alice] Your grave is at 0 64 0 in the Overworld.");
            s.run("give alice minecraft:dirt 1", "Gave");
            s.run("use alice 0 64 0", "[alice] opened \"alice's grave\"");
            s.expect("27: 2 Diamond");
            s.expect("28: 5 Stone");
            s.expect("36: 1 Iron Helmet");
            s.expect("53: 1 Take all");
            s.run("click alice 28", "alice took 1 stack(s) from grave");
            // The xp came back when she opened it (35 of her 55 points: vanilla's drop).
            s.run("inv alice", "alice: level 3,");
            s.expect("slot 0: 1 Dirt");
            s.expect("slot 1: 5 Stone");
            assertTrue(s.run("click alice 53", "alice took 2 stack(s) from grave").endsWith("; it is empty and gone"));
            s.expect("[alice] menu closed");
            // Her slot 0 is taken now, so the diamonds go to the first free one.
            s.run("inv alice", "slot 0: 1 Dirt");
            s.expect("slot 1: 5 Stone");
            s.expect("slot 2: 2 Diamond");
            s.expect("slot 39: 1 Iron Helmet");
            s.run("break alice 0 64 0", "alice could not break minecraft:air at 0, 64, 0");
            s.run("as alice grave", "[alice] You have no graves.");
        }
    }

    @Test
    void onlyTheOwnerOpensItWhilePrivateAndNothingBreaksIt(@TempDir Path dir) throws IOException {
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            s.join("alice").join("bob");
            s.run("give alice minecraft:diamond 3", "Gave");
            s.send("die alice");
            String id = id(s.expect(MADE));
            s.run("use bob 0 64 0", "[bob] alice's grave: only alice may open it for another ");
            s.run("break bob 0 64 0", "[bob, above the hotbar] A grave cannot be broken: it goes when it is emptied.");
            s.expect("bob could not break bsp_inventorysync:grave at 0, 64, 0");
            s.run("explode 0 64 0 4", "Explosion of power 4.0");
            s.run("as alice grave recover " + id,
                    "[alice] Go to it: the Overworld 0 64 0. It can be recovered from anywhere in 7 days.");
        }
        // graves.privateMinutes (60) have passed.
        age(dir.resolve("world/blocks.dat"), 61 * 60_000L, "PublicAt");
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            s.join("alice").join("bob");
            s.run("as alice grave", "1. the Overworld 0 64 0");
            s.run("use bob 0 64 0", "[alice] bob opened your grave.");
            s.expect("27: 3 Diamond");
        }
    }

    @Test
    void recoveredFromAnywhereThenPutAwayAndDeleted(@TempDir Path dir) throws IOException {
        Path graves = dir.resolve("world/data/bsp_inventorysync_graves.dat");
        String id;
        try (ServerProcess s = ServerProcess.start(dir, List.of(),
                "world/serverconfig/bsp_inventorysync-server.toml", "[graves]\nrecoverAfterDays = 0\n")) {
            s.join("alice");
            s.run("give alice minecraft:diamond 3", "Gave");
            s.send("die alice");
            id = id(s.expect(MADE));
            s.run("tp alice 100 64 100", "Teleported");
            s.run("as alice grave", "1. the Overworld 0 64 0, just now, 1 stack [Recover]");
            s.run("as alice grave recover " + id, "[alice] opened \"alice's grave\"");
            s.send("close alice");
        }
        // Nobody opened it for archiveAfterDays (30): the next sweep, at the start, puts it away.
        age(graves, 31 * DAY, "DiedAt", "TouchedAt");
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            s.expect("grave " + id + " (alice's, 1 stack(s)) put away: nobody opened it for 30 days");
            s.join("alice");
            s.run("as alice grave", "[alice] You have no graves.");
            s.run("invsync graves alice", id + "  the Overworld 0 64 0, died 31 days ago, 1 stack(s), put away");
            s.run("break alice 0 64 0", "alice could not break minecraft:air");
        }
        // deleteArchivedAfterDays (30) later it is gone, and the log lists what it held.
        age(graves, 31 * DAY, "DiedAt", "TouchedAt");
        try (ServerProcess s = ServerProcess.start(dir, List.of())) {
            s.expect("grave " + id + " (alice's) deleted for good, 30 days after it was put away; it held 3 Diamond");
            s.run("invsync graves alice", "alice has no graves.");
        }
    }
}
