/*
 * Checks the SyncStore contract against a MemoryStore in five game tests. Each test builds its own
 * store with its own clock supplier, so saved timestamps are predictable and no state carries from
 * one test to another. Every store call goes through now, which requires the returned future to be
 * settled already, so each test runs straight through within its own method. Together the tests
 * cover per-player snapshot versions, history order and pruning around pins, per-server presence,
 * extra blobs keyed by kind and key, defensive copies of byte arrays, and the store's behaviour
 * after close.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.Presence;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.storage.SyncStore;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The store contract, checked against {@code MemoryStore}.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class StoreTests {

    private static final String EMPTY = "empty";
    /**
     * Server ids are stored with snapshots and presence; the tests only need the two values to
     * differ.
     */
    private static final String HUB = "hub";
    private static final String PVP = "pvp";

    /**
     * UTF-8 is used here and on every decode below, so a stored text comes back equal to the text
     * that was saved.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The contract makes no instant-completion promise, but {@code MemoryStore} returns settled. */
    private static <T> T now(GameTestHelper helper, CompletableFuture<T> future) {
        // A pending future is passed to helper.m_177284_ before join, because join would otherwise
        // block this thread until the future completes.
        if (!future.isDone()) {
            helper.m_177284_("memory store returned a pending future");
        }
        return future.join();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void save_numbers_versions_from_one_and_latest_is_the_newest(GameTestHelper helper) {
        // The clock reads 1000 for alice's first save and is moved to 2000 before her second, so
        // each savedAt is checked against a known value.
        AtomicLong clock = new AtomicLong(1_000L);
        SyncStore store = new MemoryStore(clock::get);
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();

        helper.m_246336_(now(helper, store.latest(alice)).isEmpty(), "no snapshot before the first save");

        Snapshot a1 = now(helper, store.save(alice, HUB, SaveCause.LOGOUT, bytes("a1")));
        clock.set(2_000L);
        Snapshot a2 = now(helper, store.save(alice, PVP, SaveCause.DEATH, bytes("a2")));
        // Bob's save comes after alice's two, which shows that the version counter is kept per
        // player and not shared across players.
        Snapshot b1 = now(helper, store.save(bob, HUB, SaveCause.AUTOSAVE, bytes("b1")));

        helper.m_246336_(a1.version() == 1 && a2.version() == 2,
                "versions count from 1 per player: " + a1 + ", " + a2);
        helper.m_246336_(b1.version() == 1, "another player's versions start at 1 too: " + b1);
        helper.m_246336_(a1.savedAt() == 1_000L && a2.savedAt() == 2_000L,
                "savedAt comes from the store's clock");
        helper.m_246336_(a2.serverId().equals(PVP) && a2.cause() == SaveCause.DEATH && !a2.pinned(),
                "server, cause and pin are kept: " + a2);

        Optional<Snapshot> latest = now(helper, store.latest(alice));
        helper.m_246336_(latest.isPresent() && latest.get().version() == 2
                        && new String(latest.get().data(), StandardCharsets.UTF_8).equals("a2"),
                "latest is the newest version with its data");

        // A missing snapshot maps to 0, a value no version can hold because numbering starts at 1,
        // so an empty result fails the check.
        helper.m_246336_(now(helper, store.snapshot(alice, 1)).map(Snapshot::version).orElse(0L) == 1,
                "a snapshot can be read by version");
        helper.m_246336_(now(helper, store.snapshot(alice, 9)).isEmpty(), "an unknown version is empty");

        helper.m_246336_(now(helper, store.delete(alice, 2)), "delete reports the removed snapshot");
        // Deleting the same version twice gives true and then false, so delete only reports rows
        // it actually removed.
        helper.m_246336_(!now(helper, store.delete(alice, 2)), "a second delete finds nothing");

        // A deleted version is never reused.
        Snapshot a3 = now(helper, store.save(alice, HUB, SaveCause.LOGOUT, bytes("a3")));
        // After version 2 is deleted, the highest remaining version is 1, yet the next save gets
        // 3, not 2.
        helper.m_246336_(a3.version() == 3, "a deleted version is never reused: " + a3);

        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void history_is_newest_first_and_prune_keeps_pinned_and_latest(GameTestHelper helper) {
        // A fixed clock of 0 is enough because this test never checks savedAt.
        SyncStore store = new MemoryStore(() -> 0L);
        UUID alice = UUID.randomUUID();

        // Six saves give versions 1 to 6, stored under a single player.
        for (int i = 1; i <= 6; i++) {
            now(helper, store.save(alice, HUB, SaveCause.AUTOSAVE, bytes("v" + i)));
        }

        List<Snapshot> history = now(helper, store.history(alice));
        // Newest first means index 0 holds version 6 and index 5 holds version 1.
        helper.m_246336_(history.size() == 6 && history.get(0).version() == 6 && history.get(5).version() == 1,
                "history is newest first: " + history);

        helper.m_246336_(now(helper, store.pin(alice, 2, true)), "pin reports success");
        // Version 42 was never saved, so pin reports false and creates no row.
        helper.m_246336_(!now(helper, store.pin(alice, 42, true)), "pinning an unknown version fails");
        helper.m_246336_(now(helper, store.snapshot(alice, 2)).map(Snapshot::pinned).orElse(false),
                "the pin is stored");

        // keep 2: the latest (6), the newest unpinned (5) and the pinned (2) all survive.
        int removed = now(helper, store.prune(alice, 2));
        List<Snapshot> left = now(helper, store.history(alice));
        // The three removed are versions 4, 3 and 1. Version 2 is skipped because it is pinned.
        helper.m_246336_(removed == 3, "prune removed the three oldest unpinned, got " + removed + ": " + left);
        helper.m_246336_(left.stream().map(Snapshot::version).toList()
                        .equals(List.of(6L, 5L, 2L)),
                "kept the latest, the newest unpinned and the pinned one: " + left);

        // keep 0: only the latest and the pinned survive.
        helper.m_246336_(now(helper, store.prune(alice, 0)) == 1,
                "keep 0 removes every unpinned snapshot but the latest");
        // Keep 0 removes only version 5. Version 6 stays as the latest even though no unpinned
        // slots are kept.
        helper.m_246336_(now(helper, store.history(alice)).stream().map(Snapshot::version).toList()
                        .equals(List.of(6L, 2L)),
                "the latest and the pinned one survive keep 0");

        // Unpinning makes it prunable again.
        helper.m_246336_(now(helper, store.pin(alice, 2, false)), "unpin");
        // With version 2 unpinned, history is 6 and 2. Keep 1 holds on to 6, so exactly one
        // snapshot is removed.
        helper.m_246336_(now(helper, store.prune(alice, 1)) == 1, "unpinned, it goes on the next prune");

        // An unknown player gives a count of 0 rather than a failed future.
        helper.m_246336_(now(helper, store.prune(UUID.randomUUID(), 1)) == 0,
                "pruning an unknown player removes nothing");

        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void presence_is_per_player_and_cleared_per_server(GameTestHelper helper) {
        // All three setPresence calls run at clock 5, so since is checked against 5.
        AtomicLong clock = new AtomicLong(5L);
        SyncStore store = new MemoryStore(clock::get);
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        UUID carol = UUID.randomUUID();

        helper.m_246336_(now(helper, store.presence(alice)).isEmpty(), "unknown players have no presence");

        now(helper, store.setPresence(alice, HUB, true));
        now(helper, store.setPresence(bob, HUB, true));
        now(helper, store.setPresence(carol, PVP, true));

        Presence a = now(helper, store.presence(alice)).orElseThrow();
        helper.m_246336_(a.online() && a.serverId().equals(HUB) && a.since() == 5L,
                "online on hub since the clock: " + a);
        // Alice is online on the hub, so she is elsewhere from pvp's point of view but not from
        // the hub's.
        helper.m_246336_(a.onlineElsewhere(PVP) && !a.onlineElsewhere(HUB),
                "onlineElsewhere compares the server");

        // Clearing the hub takes everyone flagged there offline, the rest stay.
        clock.set(9L);
        // The clock moves to 9 first, so the offline entries written by the clear can be told
        // apart from the earlier online ones. Alice and bob were on the hub, so the clear counts
        // two.
        int cleared = now(helper, store.clearPresence(HUB));
        helper.m_246336_(cleared == 2, "hub held two players, cleared " + cleared);

        Presence a2 = now(helper, store.presence(alice)).orElseThrow();
        // Clearing keeps the last server id and updates since, so the entry records where and when
        // the player went offline.
        helper.m_246336_(!a2.online() && a2.serverId().equals(HUB) && a2.since() == 9L,
                "offline, last seen on hub, at the new time: " + a2);
        helper.m_246336_(now(helper, store.presence(carol)).orElseThrow().online(),
                "pvp's player is untouched");
        // Alice and bob are already offline, so they are not counted again, and the result is 0.
        helper.m_246336_(now(helper, store.clearPresence(HUB)) == 0,
                "a second clear finds nobody");

        // Coming back online moves the player to the new server.
        now(helper, store.setPresence(alice, PVP, true));
        Presence a3 = now(helper, store.presence(alice)).orElseThrow();
        // After the move to pvp, onlineElsewhere(PVP) is false because the stored server now
        // matches.
        helper.m_246336_(a3.online() && a3.serverId().equals(PVP) && !a3.onlineElsewhere(PVP),
                "moved to pvp");

        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void extra_blobs_round_trip_by_kind_and_key(GameTestHelper helper) {
        SyncStore store = new MemoryStore(() -> 0L);
        UUID pack = UUID.randomUUID();

        helper.m_246336_(now(helper, store.extra("backpack", pack)).isEmpty(), "nothing stored yet");

        now(helper, store.putExtra("backpack", pack, bytes("contents")));
        // The same UUID is stored under a second kind to show that kind is part of the key.
        now(helper, store.putExtra("dank", pack, bytes("other kind, same key")));

        helper.m_246336_(new String(now(helper, store.extra("backpack", pack)).orElseThrow(), StandardCharsets.UTF_8)
                        .equals("contents"), "the blob comes back");
        helper.m_246336_(new String(now(helper, store.extra("dank", pack)).orElseThrow(), StandardCharsets.UTF_8)
                        .equals("other kind, same key"), "kinds keep separate rows for the same key");

        // A second put under an existing kind and key overwrites the blob instead of failing.
        now(helper, store.putExtra("backpack", pack, bytes("replaced")));
        helper.m_246336_(new String(now(helper, store.extra("backpack", pack)).orElseThrow(), StandardCharsets.UTF_8)
                        .equals("replaced"), "put replaces");

        helper.m_246336_(now(helper, store.deleteExtra("backpack", pack)), "delete reports the removed blob");
        helper.m_246336_(now(helper, store.extra("backpack", pack)).isEmpty()
                        && !now(helper, store.deleteExtra("backpack", pack)),
                "gone, and a second delete finds nothing");

        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void snapshot_data_is_copied_and_a_closed_store_refuses(GameTestHelper helper) {
        SyncStore store = new MemoryStore(() -> 0L);
        UUID alice = UUID.randomUUID();

        byte[] original = bytes("abc");
        Snapshot saved = now(helper, store.save(alice, HUB, SaveCause.LOGOUT, original));
        // The caller's array is changed after save, and the saved data must still read abc.
        original[0] = 'z';
        helper.m_246336_(new String(saved.data(), StandardCharsets.UTF_8).equals("abc"),
                "changing the caller's array after save changes nothing");

        // The array returned by data() is changed, and a fresh latest() must still read abc.
        saved.data()[0] = 'z';
        helper.m_246336_(new String(now(helper, store.latest(alice)).orElseThrow().data(), StandardCharsets.UTF_8)
                        .equals("abc"), "changing a returned copy changes nothing");

        byte[] extra = bytes("xyz");
        now(helper, store.putExtra("k", alice, extra));
        // The array passed to putExtra is changed after the put, and the stored blob must stay
        // xyz.
        extra[0] = 'q';
        helper.m_246336_(new String(now(helper, store.extra("k", alice)).orElseThrow(), StandardCharsets.UTF_8)
                        .equals("xyz"), "extra blobs are copied too");

        helper.m_246336_(now(helper, store.ping()), "ping is true while open");
        store.close();
        // The future is inspected directly instead of through now, because joining a failed future
        // would throw a CompletionException instead of giving a value to check.
        helper.m_246336_(store.latest(alice).isCompletedExceptionally(),
                "a closed store fails its futures");

        helper.m_177412_();
    }
}
