/*
 * Game tests that drive the Redis client, the Redis-backed FastStore and the JDBC store against
 * live endpoints: a FakeRedis on loopback that can be stopped and restarted, or a loopback port
 * with nothing behind it. The shared helpers `wait` and `failure` block on each async store call
 * for up to 5 s. They turn an exception, hang or interrupt into either a failed check or a
 * returned throwable, so each test reads as a straight line of calls and checks. Tests that must
 * watch state change across ticks, such as reconnect or a login and logout handshake, schedule
 * their checks as a tick sequence. Those tests close their resources in its last step rather than
 * in a finally block.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.storage.FastStore;
import com.tortavik.bsp_inventorysync.storage.JdbcStore;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.Presence;
import com.tortavik.bsp_inventorysync.storage.RedisClient;
import com.tortavik.bsp_inventorysync.storage.Resp;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.sync.Arrival;
import com.tortavik.bsp_inventorysync.sync.ArrivalPolicy;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Redis client, the Redis-backed fast store and the way the JDBC store
 * fails when nothing listens.
 *
 * <p>The Redis side runs against {@link FakeRedis}; the database store is pointed at a free
 * port with nothing behind it.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class StorageLinkTests {

    private static final String EMPTY = "empty";
    private static final String HUB = "hub";
    private static final String PVP = "pvp";

    /**
     * Returns the future's value or throws a test failure that names the step `what`; a failed
     * future reports its cause rather than the ExecutionException wrapper.
     */
    private static <T> T wait(GameTestHelper h, CompletableFuture<T> f, String what) {
        try {
            return f.get(5L, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new GameTestAssertException(what + " failed: " + e.getCause());
        } catch (TimeoutException e) {
            throw new GameTestAssertException(what + " took more than 5 s");
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the catch, so code further up the thread can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new GameTestAssertException(what + " interrupted");
        }
    }

    /** The exception a future failed with, or null if it completed. */
    private static Throwable failure(CompletableFuture<?> f) {
        try {
            f.get(5L, TimeUnit.SECONDS);
            return null;
        } catch (ExecutionException e) {
            return e.getCause();
        } catch (TimeoutException | InterruptedException e) {
            // A hang or interrupt is returned as its own exception, so callers can tell a hang
            // from a failure with an `instanceof TimeoutException` check.
            return e;
        }
    }

    private static RedisClient client(FakeRedis redis, String password) {
        return new RedisClient(new RedisClient.Settings("127.0.0.1", redis.port(), "", password));
    }

    // --- The client ----------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public static void redis_client_round_trips_values_and_fails_fast_while_down(GameTestHelper h)
            throws IOException {
        FakeRedis redis = FakeRedis.start("secret");
        RedisClient client = client(redis, "secret");
        RedisClient wrong = client(redis, "nope");
        try {
            h.m_246336_(wait(h, client.ping(), "ping"), "PONG with the right password");

            // The same server refuses the second client, whose password differs, and the refusal
            // text carries WRONGPASS.
            Throwable bad = failure(wrong.ping());
            h.m_246336_(bad != null && String.valueOf(bad.getMessage()).contains("WRONGPASS"),
                    "the wrong password is refused: " + bad);

            // Values travel as bytes, not text, CR/LF included.
            byte[] blob = {0, 1, 2, (byte) 0xff, '\r', '\n', '*'};
            wait(h, client.set("k", blob, 0), "set");
            h.m_246336_(Arrays.equals(wait(h, client.get("k"), "get"), blob),
                    "binary values round trip");
            h.m_246336_(wait(h, client.get("missing"), "get missing") == null, "a missing key is null");

            wait(h, client.set("t", Resp.bytes("x"), 50), "set with ttl");
            // The first add returns 1 and repeating the same member returns 0, so `s` ends with
            // exactly one member.
            h.m_246336_(wait(h, client.sadd("s", "a"), "sadd") == 1
                    && wait(h, client.sadd("s", "a"), "sadd again") == 0, "set members are unique");
            h.m_246336_(wait(h, client.smembers("s"), "smembers").equals(List.of("a")), "members listed");
            // Both `k` and `s` exist at this point, so the count is 2. The key `t` written above
            // with a TTL is not part of this delete.
            h.m_246336_(wait(h, client.del("k", "s"), "del") == 2, "both keys deleted");
            h.m_246336_(wait(h, client.get("k"), "get after del") == null, "gone");

            // The stopped server surfaces as a failed command, not as a stalled one.
            redis.stop();
            // The first ping after the stop must fail rather than hit the 5 s timeout.
            Throwable down = failure(client.ping());
            h.m_246336_(down != null && !(down instanceof TimeoutException), "a command fails once Redis is down");
            // The second ping must also fail within 500_000_000 ns, that is 0.5 s, so a client
            // that knows the server is down answers without waiting.
            long t0 = System.nanoTime();
            Throwable fast = failure(client.ping());
            h.m_246336_(fast != null && System.nanoTime() - t0 < 500_000_000,
                    "and fails fast while it stays down");
            h.m_246336_(!client.connected(), "reported down: " + client.status());

            // Once the server is back, the client reconnects.
            redis.restart();
            // Also closed on the last tick before the timeout, since the last step below never
            // runs when the client does not reconnect.
            h.m_177306_(400, () -> {
                client.close();
                wrong.close();
                redis.close();
            });
            // The first step is tried again on later ticks until a 2 s ping returns true. The
            // catch swallows failures so a ping that is still failing leaves `pong` null and the
            // check fails for that tick only.
            h.m_177425_().m_177552_(() -> {
                java.lang.Boolean pong = null;
                try {
                    pong = client.ping().get(2, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                }
                h.m_246336_(Boolean.TRUE.equals(pong), "not reconnected yet: " + client.status());
            }).m_177562_(() -> {
                client.close();
                wrong.close();
                redis.close();
            }).m_177543_();
        } catch (RuntimeException e) {
            client.close();
            wrong.close();
            redis.close();
            throw e;
        }
    }

    // --- The fast store ------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public static void fast_store_claims_through_the_database_and_then_tells_redis(GameTestHelper h)
            throws IOException {
        FakeRedis redis = FakeRedis.start("");
        // The supplier always yields 5, so the value it feeds into saved snapshots is fixed; it
        // reappears as the third field of the cached header checked below.
        MemoryStore inner = new MemoryStore(() -> 5L);
        FastStore fast = new FastStore(inner, client(redis, ""), "test", 60_000);
        UUID alice = UUID.randomUUID();
        try {
            // pvp holds her in the database store only. The claim has to see it there.
            wait(h, inner.setPresence(alice, PVP, true), "pvp holds alice in the database only");

            // The claim is refused because the MemoryStore behind the FastStore already has pvp
            // online for her, even though Redis has never seen her.
            Presence refused = wait(h, fast.claim(alice, HUB), "claim while pvp holds her");
            h.m_246336_(refused.online() && refused.serverId().equals(PVP), "refused, pvp named: " + refused);
            h.m_246336_(redis.get(fast.presenceKey(alice)) == null,
                    "nothing written to Redis for a refused claim");

            // pvp lets go: the database is clear, the speed layer tells Redis.
            wait(h, inner.setPresence(alice, PVP, false), "pvp releases");
            Presence taken = wait(h, fast.claim(alice, HUB), "claim");
            h.m_246336_(taken.online() && taken.serverId().equals(HUB), "taken: " + taken);
            // The Redis presence value starts with an online flag and the server id, here
            // `1|hub|`.
            h.m_246336_(redis.get(fast.presenceKey(alice)) != null
                    && redis.get(fast.presenceKey(alice)).startsWith("1|hub|"),
                    "Redis told: " + redis.get(fast.presenceKey(alice)));

            // Stopping hub releases her in Redis through hub's held set.
            wait(h, fast.clearPresence(HUB), "hub stops");
            // The value flips to `0|hub|` without a per-player call; only the hub-wide clear
            // reached her.
            h.m_246336_(redis.get(fast.presenceKey(alice)).startsWith("0|hub|"),
                    "released by the stop through the held set: " + redis.get(fast.presenceKey(alice)));
        } finally {
            fast.close();
            redis.close();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public static void fast_store_serves_presence_and_snapshots_from_redis_and_falls_back(GameTestHelper h)
            throws IOException {
        FakeRedis redis = FakeRedis.start("");
        RedisClient client = client(redis, "");
        MemoryStore inner = new MemoryStore(() -> 5L);
        FastStore fast = new FastStore(inner, client, "test", 60_000);
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        try {
            wait(h, fast.setPresence(alice, HUB, true), "set presence");
            h.m_246336_(redis.get(fast.presenceKey(alice)) != null
                    && redis.get(fast.presenceKey(alice)).startsWith("1|hub|"),
                    "presence in Redis: " + redis.get(fast.presenceKey(alice)));
            // The held set of a server lists the UUIDs it holds, as strings.
            h.m_246336_(redis.members(fast.heldKey(HUB)).contains(alice.toString()),
                    "hub's held set lists her");
            // The inner store got the same presence.
            Presence mirrored = wait(h, inner.presence(alice), "inner presence").orElseThrow();
            h.m_246336_(mirrored.online() && mirrored.serverId().equals(HUB), "mirrored in the database store");
            // presence() reads the speed layer.
            Presence read = wait(h, fast.presence(alice), "fast presence").orElseThrow();
            h.m_246336_(read.online() && read.serverId().equals(HUB), "read back through the fast path");
            h.m_246336_(wait(h, fast.presence(bob), "unknown presence").isEmpty(),
                    "unknown players have none");

            // Snapshots: every save caches, every latest() starts there.
            Snapshot saved = wait(h,
                    fast.save(alice, HUB, SaveCause.LOGOUT, Resp.bytes("inventory")), "save");
            // The first save for alice gets version 1 from the MemoryStore behind the FastStore.
            h.m_246336_(saved.version() == 1, "version from the store");
            h.m_246336_(redis.get(fast.snapshotKey(alice)) != null
                            && redis.get(fast.snapshotKey(alice)).startsWith("1\nhub\n5\nlogout\n0\n"),
                    "cached with its header: " + redis.get(fast.snapshotKey(alice)));

            // Serving from the cache is observable: the database row goes away, the answer doesn't.
            wait(h, inner.delete(alice, 1), "delete from inner");
            Optional<Snapshot> cached = wait(h, fast.latest(alice), "latest from cache");
            h.m_246336_(cached.isPresent() && cached.get().version() == 1
                            && new String(cached.get().data(), StandardCharsets.UTF_8).equals("inventory")
                            && cached.get().cause() == SaveCause.LOGOUT,
                    "served from Redis: " + cached);

            // Deletion clears the cache too.
            wait(h, fast.save(alice, HUB, SaveCause.DEATH, Resp.bytes("v2")), "save v2");
            // Version 1 is already gone from the inner store, so after deleting version 2 neither
            // layer has a snapshot and `latest` must be empty.
            wait(h, fast.delete(alice, 2), "delete v2");
            h.m_246336_(redis.get(fast.snapshotKey(alice)) == null,
                    "cache cleared by the delete");
            h.m_246336_(wait(h, fast.latest(alice), "latest after delete").isEmpty(),
                    "nothing left anywhere");

            // clearPresence releases every player held by the server.
            wait(h, fast.setPresence(alice, HUB, true), "alice on hub");
            wait(h, fast.setPresence(bob, HUB, true), "bob on hub");
            wait(h, fast.setPresence(UUID.randomUUID(), PVP, true), "someone on pvp");
            // Alice and bob are on hub and a third player is on pvp, so clearing hub must count 2
            // and leave the pvp player alone.
            int cleared = wait(h, fast.clearPresence(HUB), "clear hub");
            h.m_246336_(cleared == 2, "the store cleared two, got " + cleared);
            h.m_246336_(redis.get(fast.presenceKey(alice)).startsWith("0|hub|")
                    && redis.get(fast.presenceKey(bob)).startsWith("0|hub|"),
                    "both offline in Redis");
            h.m_246336_(redis.members(fast.heldKey(HUB)).isEmpty(), "hub's held set is gone");
            h.m_246336_(!wait(h, fast.presence(alice), "alice presence").orElseThrow().online(),
                    "offline through the fast path");

            // Without Redis: everything still works, through the durable store.
            wait(h, fast.save(bob, PVP, SaveCause.AUTOSAVE, Resp.bytes("b1")), "save bob");
            redis.stop();
            // The result is ignored. The ping only makes the client meet the stopped server before
            // the saves below, so they run against a client that is already down.
            failure(client.ping());
            Snapshot degraded = wait(h,
                    fast.save(bob, PVP, SaveCause.LOGOUT, Resp.bytes("b2")), "save without Redis");
            // Bob's AUTOSAVE above was version 1, so the LOGOUT save made without Redis must be
            // version 2 in the durable store.
            h.m_246336_(degraded.version() == 2, "saved to the store without Redis");
            h.m_246336_(wait(h, fast.latest(bob), "latest without Redis").orElseThrow().version() == 2,
                    "read from the store without Redis");
            wait(h, fast.setPresence(bob, PVP, false), "presence without Redis");
            h.m_246336_(!wait(h, fast.presence(bob), "presence read without Redis").orElseThrow().online(),
                    "presence from the store without Redis");
        } finally {
            fast.close();
            redis.close();
        }
        h.m_177412_();
    }

    // --- The integration: two servers, one Redis -----------------------------------------

    /**
     * Two services on the test's server share one fast store: hub saves the inventory on
     * logout, pvp restores it through Redis.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public static void the_handshake_runs_through_the_fast_store(GameTestHelper h) throws IOException {
        // Both services run on the test's one server and share one FastStore, so they exchange
        // data only through that store and its Redis.
        MinecraftServer server = h.m_177100_().m_7654_();
        FakeRedis redis = FakeRedis.start("pw");
        FastStore store = new FastStore(new MemoryStore(), client(redis, "pw"), "test", 60_000);
        SyncService hub = new SyncService(server, store, HUB, new ArrivalPolicy(5_000, false));
        SyncService pvp = new SyncService(server, store, PVP, new ArrivalPolicy(5_000, false));
        UUID id = UUID.randomUUID();
        AtomicReference<ServerPlayer> p = new AtomicReference<>();
        AtomicReference<ServerPlayer> q = new AtomicReference<>();

        // Each step after the first runs once, after the step before it; each retried step repeats
        // until its check passes, so the order below is login, settle, logout, release, second
        // login, settle, verify.
        h.m_177425_().m_177562_(() -> {
            p.set(TestPlayers.mockServerPlayer(h, id));
            hub.onLogin(p.get(), System.currentTimeMillis());
        }).m_177552_(() -> {
            // Wait until hub has settled the arrival.
            hub.tick(System.currentTimeMillis());
            h.m_246336_(!SyncService.isSyncing(id), "hub still settling");
        }).m_177562_(() -> {
            h.m_246336_(redis.get(store.presenceKey(id)).startsWith("1|hub|"),
                    "hub holds the player in Redis");
            // The item placed in slot 0 marks the inventory, so the later check on pvp can only
            // pass if the logout snapshot carried it.
            p.get().m_150109_().m_6836_(0, new ItemStack(Items.f_42741_));
            hub.onLogout(p.get());
        }).m_177552_(() -> h.m_246336_(
                redis.get(store.presenceKey(id)) != null
                        && redis.get(store.presenceKey(id)).startsWith("0|hub|"),
                "hub has not released yet")).m_177562_(() -> {
            h.m_246336_(redis.get(store.snapshotKey(id)) != null, "the snapshot is cached");
            // A second player object with the same UUID stands for the same person arriving on
            // pvp.
            q.set(TestPlayers.mockServerPlayer(h, id));
            pvp.onLogin(q.get(), System.currentTimeMillis());
        }).m_177552_(() -> {
            pvp.tick(System.currentTimeMillis());
            h.m_246336_(!SyncService.isSyncing(id), "pvp still settling");
        }).m_177562_(() -> {
            h.m_246336_(q.get().m_150109_().m_8020_(0).m_150930_(Items.f_42741_),
                    "the inventory arrived through Redis");
            h.m_246336_(redis.get(store.presenceKey(id)).startsWith("1|pvp|"),
                    "pvp holds the player now");
            // The arrival recorded for the player must have the CLEAN outcome.
            h.m_246336_(pvp.lastArrival(id).orElseThrow().outcome() == Arrival.Outcome.CLEAN,
                    "clean");

            // This last step also closes the store and Redis; they are opened outside the
            // sequence, so no cleanup runs if a retried step never passes.
            pvp.onLogout(q.get());
            store.close();
            redis.close();
        }).m_177543_();
    }

    // --- The database store, as the command sees it ---------------------------------------

    /**
     * With nothing listening, the database store answers the ping with false, fails reads with
     * an exception instead of hanging, and shows the error in its status.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public static void jdbc_store_fails_cleanly_when_nothing_listens(GameTestHelper h)
            throws IOException {
        // A free port, opened and closed again so nothing listens on it.
        int port;
        // Port 0 asks the OS for any free port on loopback, and try-with-resources closes the
        // socket again, leaving the port unused.
        try (ServerSocket probe = new ServerSocket(
                0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        // The settings carry the table prefix `bsp_is_test_`, which `describe()` must show as
        // `bsp_is_test_*`.
        JdbcStore store = new JdbcStore(new JdbcStore.Settings(
                "127.0.0.1", port, "bsp", "bsp", "", false, "bsp_is_test_"));
        try {
            h.m_246336_(store.settings().describe().contains("bsp_is_test_*"),
                    "describe names the prefix");

            // An unreachable database must make ping complete with false; if ping failed or hung,
            // `wait` would throw and fail the test instead.
            boolean ping = wait(h, store.ping(), "ping");
            h.m_246336_(!ping, "ping is false with nothing listening");
            Throwable error = failure(store.latest(UUID.randomUUID()));
            h.m_246336_(error != null && !(error instanceof TimeoutException),
                    "a read fails with an exception, not a hang: " + error);
            // Log the failure so the message a host would see is visible.
            BSPInventorySync.LOGGER.info("BSP-InventorySync test: JDBC failure as expected: {}",
                    String.valueOf(error).replace('\n', ' '));
            // The status must mention the failure caused by the read just above.
            h.m_246336_(store.status().contains("last error"),
                    "the status shows the error: " + store.status());
        } finally {
            store.close();
        }
        // A closed store must not hang when asked.
        Throwable closed = failure(store.ping());
        h.m_246336_(!(closed instanceof TimeoutException), "a closed store does not hang");
        h.m_177412_();
    }
}
