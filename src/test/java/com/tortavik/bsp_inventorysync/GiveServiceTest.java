/*
 * Runs GiveService against an in-process server whose thread is the test thread, so await has to
 * run the tasks the service queues for it while it waits. One test moves a player with no room
 * between two services sharing a MemoryStore: a stored Cancel survives a server switch but not a
 * fresh join. Another has two services on separate JdbcStore connections to one database offer the
 * same rows, and only one of them may hand those rows over. The last checks Gifts.refusal at 6400
 * and at 0.
 */
package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_inventorysync.give.Gifts;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.give.WaitingMenu;
import com.tortavik.bsp_inventorysync.storage.Give;
import com.tortavik.bsp_inventorysync.storage.JdbcStore;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GiveService's rules that the console can't reach: a server switch, stale rows, the totem. */
class GiveServiceTest {
    @TempDir
    Path dir;
    private MinecraftServer server;

    @BeforeEach
    void server() {
        // This thread is the server thread: steps the service queues for it run in await.
        server = new MinecraftServer(dir, true, Thread.currentThread());
    }

    @Test
    void aServerSwitchKeepsTheCancelAndAFreshJoinClearsIt() {
        MemoryStore store = new MemoryStore();
        GiveService hub = new GiveService(server, store, "hub", 5000L);
        GiveService pvp = new GiveService(server, store, "pvp", 5000L);
        UUID id = UUID.randomUUID();
        // With all 36 main slots full nothing can go straight in, so the give leaves the player in
        // a WaitingMenu, whose Cancel is clicked next.
        ServerPlayer onHub = full(id);
        hub.give(onHub, id, new ItemStack(Items.f_42616_), 5, "Admin").join();
        onHub.f_36096_.m_150399_(WaitingMenu.CANCEL, 0, ClickType.PICKUP, onHub);
        assertTrue(hub.declined(id));
        hub.loggedOut(id);

        ServerPlayer onPvp = full(id);
        // The false argument marks a server switch, so the Cancel made on the hub stays in effect
        // on pvp.
        pvp.arrived(onPvp, false).join();
        assertTrue(pvp.declined(id), "a switch keeps the Cancel");
        assertSame(onPvp.f_36095_, onPvp.f_36096_, "and asks nothing");

        pvp.loggedOut(id);
        ServerPlayer joined = full(id);
        // true marks a fresh join, which clears the Cancel both in memory and in the store's
        // give_declined entry.
        pvp.arrived(joined, true).join();
        assertFalse(pvp.declined(id));
        assertTrue(store.extra("give_declined", id).join().isEmpty(), "a join clears the stored Cancel");
        assertInstanceOf(WaitingMenu.class, joined.f_36096_, "and asks again");
    }

    @Test
    void aRowIsNeverHandedOverTwice() {
        try (Network net = new Network(dir.resolve("net"))) {
            // Both stores point at the one network database with the same table prefix, so they
            // see the same rows; only the hub's store runs init.
            JdbcStore.Settings db = new JdbcStore.Settings("127.0.0.1", 3306, net.database, "root", "", false, "bsp_is_");
            JdbcStore hubDb = new JdbcStore(db);
            JdbcStore pvpDb = new JdbcStore(db);
            try {
                await(hubDb.init());
                GiveService hub = new GiveService(server, hubDb, "hub", 5000L);
                GiveService pvp = new GiveService(server, pvpDb, "pvp", 5000L);
                UUID id = UUID.randomUUID();
                // With no player passed, the 20 items are stored as rows for the player's next
                // login.
                GiveService.Result r = await(hub.give(null, id, new ItemStack(Items.f_42415_), 20, "Admin"));
                assertEquals("waiting for their next login", r.where());
                List<Give> rows = await(pvpDb.gives(List.of(id)));
                // Both servers hold the same rows: only the one whose store gives them up hands them over.
                ServerPlayer onPvp = player(id);
                ServerPlayer onHub = player(id);
                // pvp hands over first and gets all 20. The hub is given the same stale list but
                // ends with none, because its store no longer yields the rows.
                await(pvp.handOver(onPvp, rows));
                await(hub.handOver(onHub, rows));
                assertEquals(20, onPvp.m_150109_().m_18947_(Items.f_42415_));
                assertEquals(0, onHub.m_150109_().m_18947_(Items.f_42415_));
                assertTrue(await(hubDb.gives(List.of(id))).isEmpty());
            } finally {
                // Closes both stores even when an assertion fails.
                hubDb.close();
                pvpDb.close();
            }
        }
    }

    @Test
    void aHundredStacksPassAndNoneIsRefused() {
        // 6400 is 100 stacks of 64 and passes, while a count of 0 is refused.
        assertNull(Gifts.refusal(new ItemStack(Items.f_42415_), 6400));
        assertNotNull(Gifts.refusal(new ItemStack(Items.f_42415_), 0));
    }

    private ServerPlayer player(UUID id) {
        return new ServerPlayer(server, server.m_129783_(), new GameProfile(id, "alice"));
    }

    /** A player whose 36 main slots are full. */
    private ServerPlayer full(UUID id) {
        ServerPlayer p = player(id);
        for (int i = 0; i < 36; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
        return p;
    }

    /** Waits for the future, running what the service queued for the server thread meanwhile. */
    private <T> T await(CompletableFuture<T> f) {
        long end = System.currentTimeMillis() + 30_000;
        // This thread is the server thread, so tasks queued for it run only here; a bare join
        // would wait for steps that never run. Polling stops after 30 seconds.
        while (!f.isDone() && System.currentTimeMillis() < end) {
            server.runAllTasks();
            Thread.onSpinWait();
        }
        return f.join();
    }
}
