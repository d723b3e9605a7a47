/*
 * Checks that an item from a mod this server lacks loads as a placeholder that cannot be used. The
 * hub saves alice with one diamond to the network database. The test then rewrites each saved
 * snapshot so that the first inventory item's id is "othermod:widget". The pvp server loads her,
 * lists the placeholder, refuses to use it on a block and in the air, and still holds it after
 * both tries.
 */
package com.tortavik.bsp_inventorysync;

import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A placeholder for another mod's item stays in the hand: it is used neither on a block nor in the air. */
class PlaceholderGuardTest {
    @Test
    void aPlaceholderCannotBeUsed(@TempDir Path dir) throws Exception {
        try (Network net = new Network(dir)) {
            try (ServerProcess hub = net.start("hub", List.of())) {
                hub.join("alice");
                hub.run("give alice minecraft:diamond", "Gave 1 [Diamond] to alice");
                hub.run("leave alice", "alice left the game");
            }
            // Her snapshot as a server with another mod would have written it: the diamond is that mod's item.
            try (Connection c = net.connect();
                 PreparedStatement read = c.prepareStatement("SELECT player, version, data FROM bsp_is_snapshots");
                 ResultSet rs = read.executeQuery();
                 PreparedStatement write = c.prepareStatement("UPDATE bsp_is_snapshots SET data = ? WHERE player = ? AND version = ?")) {
                // Every row is rewritten, whatever its version; the UPDATE matches on player and
                // version, so each row gets back its own edited data.
                while (rs.next()) {
                    CompoundTag root = PlayerSnapshotCodec.decode(rs.getBytes("data"));
                    ((CompoundTag) PlayerSnapshotCodec.module(root, "inventory").m_128437_("Items", 10).get(0))
                            .m_128469_("Item").m_128359_("id", "othermod:widget");
                    // The edited tree goes back through the same codec that read it, so pvp
                    // decodes it as it would any snapshot.
                    write.setBytes(1, PlayerSnapshotCodec.encode(root));
                    write.setString(2, rs.getString("player"));
                    write.setLong(3, rs.getLong("version"));
                    write.executeUpdate();
                }
            }
            try (ServerProcess pvp = net.start("pvp", List.of())) {
                pvp.join("alice");
                pvp.run("inv alice", "slot 0: 1 Missing item: othermod:widget");
                // Using it on the block below the spawn point and then in the air covers both
                // kinds of use.
                pvp.run("use alice 0 63 0", "[alice, above the hotbar] This is a placeholder for a missing mod's item.");
                pvp.run("use alice", "[alice, above the hotbar] This is a placeholder for a missing mod's item.");
                // Slot 0 still holds the placeholder, so neither refused use consumed or dropped
                // it.
                pvp.run("inv alice", "slot 0: 1 Missing item: othermod:widget");
            }
        }
    }
}
