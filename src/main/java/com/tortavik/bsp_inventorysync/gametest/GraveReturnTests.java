/*
 * Game tests for returning a grave's contents to its owner. They call GraveActions.returnGrave (by
 * short id) and GraveService.access().giveBack (by full id), and test queued returns through
 * GraveService.deliverReturns. Each test builds its own GraveService over a WorldGraveStore, or
 * over a MemoryStore behind a SyncService, and registers a live-player lookup backed by a map. It
 * seeds graves from the grave helpers, then checks the GraveReturn outcome, the player's slots and
 * XP, and the stored grave afterwards. A dynamic proxy around MemoryStore can delay or refuse
 * updateGrave to set up races. Every result is read through now, which demands an already
 * completed future, so each step must finish synchronously unless a test holds it back on purpose.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.api.GraveInfo;
import com.tortavik.bsp_inventorysync.api.GraveReturn;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.grave.GraveActions;
import com.tortavik.bsp_inventorysync.grave.GraveContents;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.grave.WorldGraveStore;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.ArrivalPolicy;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Returning graves: the stacks come back into their slots, the XP at once,
 * a partial return leaves exactly the rest, and standing headstones and
 * another player's graves are never returned. Offline it waits for the
 * player's next arrival, and "a player is on another server" is an answer.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GraveReturnTests {

    /**
     * Name of the structure template that every test here runs in.
     */
    private static final String EMPTY = "empty";
    /**
     * HUB is the server id the SyncService runs as; PVP is used both as a grave's origin server
     * and as the other server a player is present on.
     */
    private static final String HUB = "hub";
    private static final String PVP = "pvp";

    /** The future must already be done: one join, then asserts. */
    private static <T> T now(CompletableFuture<T> f) {
        // Throws instead of waiting on a pending future, so a test that forgets to release a gate
        // fails with a message instead of blocking on join.
        if (!f.isDone()) throw new AssertionError("the future is not done yet");
        return f.join();
    }

    /**
     * Three entries in slots inv:0, inv:39 and inv:9 (the last a stack of 10), so returned plus
     * left always sums to 3 for graves built here.
     */
    private static Grave grave(UUID owner, String serverId, boolean placed, long archivedAt, int xp) {
        List<GraveContents.Entry> entries = List.of(
                new GraveContents.Entry("inv:0", new ItemStack(Items.f_42388_)),
                new GraveContents.Entry("inv:39", new ItemStack(Items.f_42468_)),
                new GraveContents.Entry("inv:9", new ItemStack(Items.f_41905_, 10)));
        return grave(owner, serverId, placed, archivedAt, xp, entries);
    }

    private static Grave grave(UUID owner, String serverId, boolean placed, long archivedAt, int xp,
                               List<GraveContents.Entry> entries) {
        // Created and last-changed times are both now; callers pass archivedAt 0 for a grave that
        // is not put away and a past time for one that is.
        long t = System.currentTimeMillis();
        return new Grave(UUID.randomUUID(), owner, "Alex", serverId, "minecraft:overworld", 10, 64, 10,
                placed, t, t, archivedAt, xp, entries.size(), 0L,
                new GraveContents(entries, new CompoundTag()).encode());
    }

    private static boolean marked(Grave g) {
        // A grave counts as queued for return when the extras tag decoded from its data holds a
        // ReturnBy key; the offline tests check this mark being set and then cleared.
        return GraveContents.decode(g.data()).extras().m_128441_("ReturnBy");
    }

    /** The store answers through the hook where it gives something back, otherwise the real store answers. */
    @SuppressWarnings("unchecked")
    private static SyncStore hooked(MemoryStore real, Function<Method, Object> hook) {
        // Each call first goes to the hook with its Method; null means the real store handles it.
        // A Function answer is applied to the call's arguments, so a hook can build a future from
        // the grave being written; any other non-null answer is returned as is.
        return (SyncStore) Proxy.newProxyInstance(
                SyncStore.class.getClassLoader(), new Class<?>[] {SyncStore.class},
                (proxy, m, args) -> {
                    Object answer = hook.apply(m);
                    if (answer != null) {
                        return answer instanceof Function f ? f.apply(args) : answer;
                    }
                    try {
                        return m.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so the caller sees the real store's own
                        // exception.
                        throw e.getCause();
                    }
                });
    }

    /** Fills all 41 slots, armour and offhand included. */
    private static void fill(net.minecraft.server.level.ServerPlayer p) {
        // Every one of slots 0 to 40 gets a full stack of 64, leaving no free slot; the
        // partial-return test fills only 0 to 35 so that 36 to 40 stay free.
        for (int i = 0; i < 41; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_returned_grave_goes_back_into_the_slots_it_came_from_with_its_xp(GameTestHelper h) {
        WorldGraveStore world = new WorldGraveStore();
        // The supplier answers null, so no SyncService is used and graves come only from the world
        // store.
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), world, () -> null, 2);
        UUID id = UUID.randomUUID();
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        // Only this player is found live; any other UUID looks up to null and counts as offline.
        graves.setLivePlayerLookup(Map.of(id, p)::get);
        // No server id, not placed, not put away, 100 XP: the plain returnable case.
        Grave g = grave(id, "", false, 0, 100);
        world.addGrave(g).join();
        // XP is read before the return so the checks below measure only what the return added.
        int xpBefore = p.f_36079_;

        GraveReturn r = now(GraveActions.returnGrave(graves, id, "Alex", g.shortId(), "Mod"));
        // An empty inventory takes all three entries: OK with returned 3, left 0 and the full 100
        // XP.
        h.m_246336_(r.outcome() == GraveReturn.Outcome.OK && r.returned() == 3 && r.left() == 0 && r.xp() == 100,
                "returned: " + r);
        h.m_246336_(p.m_150109_().m_8020_(0).m_150930_(Items.f_42388_)
                && p.m_150109_().m_8020_(39).m_150930_(Items.f_42468_)
                && p.m_150109_().m_8020_(9).m_41613_() == 10,
                "each in the slot it came from, the helmet worn");
        h.m_246336_(p.f_36079_ - xpBefore == 100, "the xp to them: " + (p.f_36079_ - xpBefore));
        // The record stays in the store with no contents, which is why a lookup by its id still
        // finds it and why the second return reports NOT_FOUND.
        h.m_246336_(world.grave(g.id()).join().orElseThrow().empty(), "the grave is empty (kept as a marker)");

        // a second return finds nothing: nothing twice
        h.m_246336_(now(GraveActions.returnGrave(graves, id, "Alex", g.shortId(), "Mod")).outcome()
                == GraveReturn.Outcome.NOT_FOUND, "a second return finds nothing: nothing twice");

        // a grave holding only xp
        Grave xpOnly = grave(id, "", false, 0, 50, List.of());
        // No entries and 50 XP; after it the player's gain since xpBefore is 100 plus 50, so 150.
        world.addGrave(xpOnly).join();
        GraveReturn x = now(GraveActions.returnGrave(graves, id, "Alex", xpOnly.shortId(), "Mod"));
        h.m_246336_(x.outcome() == GraveReturn.Outcome.OK && x.xp() == 50
                && p.f_36079_ - xpBefore == 150 && world.grave(xpOnly.id()).join().orElseThrow().empty(),
                "a grave holding only XP: the XP back, the grave empty: " + x);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void what_does_not_fit_stays_in_the_grave_and_a_put_away_one_comes_back(GameTestHelper h) {
        WorldGraveStore world = new WorldGraveStore();
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), world, () -> null, 2);
        UUID id = UUID.randomUUID();
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        graves.setLivePlayerLookup(Map.of(id, p)::get);
        // Slots 0 to 35 are full and 36 to 40 are free, so of the three entries only the one for
        // inv:39 can go to its own slot.
        for (int i = 0; i < 36; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
        // Placed, and put away one second ago: the return must also bring it back from put-away.
        Grave g = grave(id, PVP, true, System.currentTimeMillis() - 1000, 100);
        world.addGrave(g).join();
        int xpBefore = p.f_36079_;

        GraveReturn r = now(GraveActions.returnGrave(graves, id, "Alex", g.shortId(), "Mod"));
        // PARTIAL with 1 returned and 2 left, while the 100 XP is given in full even though the
        // stacks are not.
        h.m_246336_(r.outcome() == GraveReturn.Outcome.PARTIAL && r.returned() == 1 && r.left() == 2 && r.xp() == 100,
                "only the helmet fits: " + r);
        h.m_246336_(p.m_150109_().m_8020_(39).m_150930_(Items.f_42468_)
                && p.f_36079_ - xpBefore == 100, "worn, and the XP reached them");
        Grave after = world.grave(g.id()).join().orElseThrow();
        // The grave keeps the two leftover stacks, its XP drops to 0 since that was given, and it
        // is no longer archived.
        h.m_246336_(after.stacks() == 2 && after.xp() == 0 && !after.archived(),
                "the sword and the stone wait in it, brought back from put-away: " + after);
        // Recoverable at the current time, so the owner can fetch the remainder without waiting.
        h.m_246336_(graves.recoverable(after, System.currentTimeMillis()),
                "and the player can recover the rest with /grave at once: " + after);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void when_nothing_fits_a_put_away_grave_still_comes_back(GameTestHelper h) {
        WorldGraveStore world = new WorldGraveStore();
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), world, () -> null, 2);
        UUID id = UUID.randomUUID();
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        graves.setLivePlayerLookup(Map.of(id, p)::get);
        fill(p);
        // Zero XP and a full inventory, so nothing at all can be handed over.
        Grave g = grave(id, PVP, true, System.currentTimeMillis() - 1000, 0);
        world.addGrave(g).join();

        GraveReturn r = now(GraveActions.returnGrave(graves, id, "Alex", g.shortId(), "Mod"));
        h.m_246336_(r.outcome() == GraveReturn.Outcome.PARTIAL && r.returned() == 0 && r.left() == 3,
                "nothing fits: " + r);
        Grave after = world.grave(g.id()).join().orElseThrow();
        // A placed, put-away grave comes back neither archived nor placed, still holding all 3
        // stacks, instead of staying on course for deletion.
        h.m_246336_(!after.archived() && !after.placed() && after.stacks() == 3
                        && graves.recoverable(after, System.currentTimeMillis()),
                "not left put away on its way to deletion: brought back, recoverable with /grave: " + after);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_standing_headstone_or_someone_elses_grave_is_not_returned(GameTestHelper h) {
        WorldGraveStore world = new WorldGraveStore();
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), world, () -> null, 2);
        UUID id = UUID.randomUUID();
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        graves.setLivePlayerLookup(Map.of(id, p)::get);
        // Placed with an origin server set stands as a headstone; gone is placed with no server
        // id; theirs belongs to a random other owner.
        Grave standing = grave(id, PVP, true, 0, 100);
        Grave gone = grave(id, "", true, 0, 100);
        Grave theirs = grave(UUID.randomUUID(), "", false, 0, 100);
        world.addGrave(standing).join();
        world.addGrave(gone).join();
        world.addGrave(theirs).join();

        // a standing headstone is opened where it stands, not returned
        GraveReturn r = now(GraveActions.returnGrave(graves, id, "Alex", standing.shortId(), "Mod"));
        h.m_246336_(r.outcome() == GraveReturn.Outcome.REFUSED
                        && world.grave(standing.id()).join().orElseThrow().stacks() == 3,
                "a standing headstone is opened where it stands: " + r);
        h.m_246336_(now(GraveActions.returnGrave(graves, id, "Alex", gone.shortId(), "Mod")).outcome()
                        == GraveReturn.Outcome.REFUSED, "nor one whose block is missing");
        // another player's grave: not matched by the list ...
        h.m_246336_(now(GraveActions.returnGrave(graves, id, "Alex", theirs.shortId(), "Mod")).outcome()
                        == GraveReturn.Outcome.NOT_FOUND, "another player's grave, by the list");
        // ... nor by the return itself, asked for the grave by its id
        h.m_246336_(now(graves.access().giveBack(p, theirs.id(), "Mod")).outcome()
                        == GraveReturn.Outcome.NOT_FOUND, "and by the return itself, asked directly");
        // A seven-character prefix of a real short id matches nothing: shorter ids are not
        // accepted as prefixes.
        h.m_246336_(now(GraveActions.returnGrave(graves, id, "Alex", standing.shortId().substring(0, 7), "Mod")).outcome()
                        == GraveReturn.Outcome.NOT_FOUND, "an id shorter than 8 characters");
        // Lists the owner's two graves (standing and gone), never the other owner's, and neither
        // is marked returnable.
        List<GraveInfo> infos = now(GraveActions.infos(graves, id, System.currentTimeMillis()));
        h.m_246336_(infos.size() == 2 && infos.stream().noneMatch(GraveInfo::returnable),
                "listed, not returnable: " + infos);
        h.m_246336_(p.m_150109_().m_7983_(), "nothing given");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void stacks_that_could_not_be_handed_over_wait_in_a_new_grave_with_the_xp(GameTestHelper h) {
        // the grave write gated so the player's inventory can change between
        MemoryStore real = new MemoryStore();
        // The gate holds the first updateGrave until the test completes it, so the inventory can
        // change between the write and the hand-over.
        CompletableFuture<Void> gate = new CompletableFuture<>();
        // One-element array so the lambda can clear it; once cleared, later updateGrave calls
        // reach the real store directly.
        boolean[] hold = {true};
        SyncStore slow = hooked(real, m -> m.getName().equals("updateGrave") && hold[0]
                ? (Function<Object[], Object>) args -> { hold[0] = false;
                            return gate.thenCompose(v -> real.updateGrave((Grave) args[0])); }
                : null);
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), slow, "hub");
        // Graves are read through the hub's store, so they are seeded in real, not in the world
        // store.
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> hub, 2);
        UUID id = UUID.randomUUID();
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        graves.setLivePlayerLookup(Map.of(id, p)::get);

        Grave g = grave(id, PVP, false, 0, 100);
        real.addGrave(g).join();
        // The held write keeps this future pending, which the next check confirms before the
        // inventory is filled.
        CompletableFuture<GraveReturn> f = graves.access().giveBack(p, g.id(), "Mod");
        h.m_246336_(!f.isDone(), "the grave is being written");
        // Filling now, after the grave was emptied in the store but before hand-over, leaves no
        // room for any stack.
        fill(p);
        gate.complete(null);

        GraveReturn r = now(f);
        // All 3 stacks count as left, and the message names the new grave they were moved into.
        h.m_246336_(r.outcome() == GraveReturn.Outcome.PARTIAL && r.returned() == 0 && r.left() == 3
                && r.message().contains("new grave"), "counted as left, the new grave named: " + r);
        // Emptied graves are filtered out because the old record stays behind with no contents.
        List<Grave> mine = real.graves(id).join().stream().filter(x -> !x.empty()).toList();
        // The new grave keeps PVP as its server id, the server its contents came from, and is not
        // placed.
        h.m_246336_(mine.size() == 1 && mine.get(0).stacks() == 3 && mine.get(0).serverId().equals(PVP)
                && !mine.get(0).placed(),
                "a new grave with the three stacks, kept under the server their contents came from: " + mine);
        h.m_246336_(real.grave(g.id()).join().orElseThrow().empty(), "the old one is empty");

        // the XP too: a player who is gone cannot pick it up
        Grave g2 = grave(id, PVP, false, 0, 40);
        real.addGrave(g2).join();
        CompletableFuture<Void> gate2 = new CompletableFuture<>();
        // Re-arms the flag so the second proxy also holds its first write, this time on gate2.
        hold[0] = true;
        SyncStore slow2 = hooked(real, m -> m.getName().equals("updateGrave") && hold[0]
                ? (Function<Object[], Object>) args -> { hold[0] = false;
                            return gate2.thenCompose(v -> real.updateGrave((Grave) args[0])); }
                : null);
        SyncService hub2 = new SyncService(h.m_177100_().m_7654_(), slow2, "hub");
        GraveService graves2 = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> hub2, 2);
        // A fresh player object with the same UUID, served by a second GraveService over the
        // second proxy.
        ServerPlayer p2 = TestPlayers.mockServerPlayer(h, id);
        graves2.setLivePlayerLookup(Map.of(id, p2)::get);
        CompletableFuture<GraveReturn> f2 = graves2.access().giveBack(p2, g2.id(), "Mod");
        // Called while the write is held; the checks below expect that neither stacks nor XP reach
        // p2 once the gate opens.
        p2.m_21153_(0.0F);
        gate2.complete(null);
        GraveReturn r2 = now(f2);
        h.m_246336_(r2.xp() == 0 && r2.left() == 3, "nothing given to a player who is gone: " + r2);
        // The second non-empty grave, skipping the one made by the first half of this test.
        Grave kept = real.graves(id).join().stream()
                .filter(x -> !x.empty() && !x.id().equals(mine.get(0).id())).findFirst().orElseThrow();
        // The 40 XP moves into the new grave with the 3 stacks instead of being lost.
        h.m_246336_(kept.xp() == 40 && kept.stacks() == 3, "the XP waits with the stacks in the new grave: " + kept);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_offline_players_grave_comes_back_at_their_next_arrival(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> hub, 2);
        UUID id = UUID.randomUUID();
        // A mutable map so the test can take the player offline and bring them online later.
        Map<UUID, ServerPlayer> online = new HashMap<>();
        graves.setLivePlayerLookup(online::get);

        Grave g = grave(id, PVP, false, 0, 100);
        store.addGrave(g).join();

        // offline: queued, the mark in the grave's own extras, a hint for the minute round
        GraveReturn queued = now(GraveActions.returnGrave(graves, id, "Alex", g.shortId(), "Mod"));
        // QUEUED still counts as ok().
        h.m_246336_(queued.outcome() == GraveReturn.Outcome.QUEUED && queued.ok(),
                "offline: queued: " + queued);
        // Queuing writes the mark into the grave and stores a grave_return hint keyed by the
        // player's UUID.
        h.m_246336_(marked(store.grave(g.id()).join().orElseThrow())
                && store.extra("grave_return", id).join().isPresent(),
                "the mark on the grave itself, and a hint for the minute round");
        // queueing again is harmless
        h.m_246336_(now(GraveActions.returnGrave(graves, id, "Alex", g.shortId(), "Mod")).outcome()
                == GraveReturn.Outcome.QUEUED, "asking again is harmless");

        // the player arrives: returned
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        online.put(id, p);
        // The one-argument round is the one that depends on the hint; it returns how many graves
        // it delivered.
        int n = now(graves.deliverReturns(List.of(p))).intValue();
        h.m_246336_(n == 1 && p.m_150109_().m_8020_(0).m_150930_(Items.f_42388_)
                && p.m_150109_().m_8020_(39).m_150930_(Items.f_42468_), "returned: " + n);
        Grave after = store.grave(g.id()).join().orElseThrow();
        h.m_246336_(after.empty() && !marked(after)
                        && store.extra("grave_return", id).join().isEmpty(),
                "the mark, the hint and the grave are spent");
        // After delivery the latest stored snapshot has cause ADMIN, showing the player was saved
        // right away.
        h.m_246336_(store.latest(id).join().map(s -> s.cause() == SaveCause.ADMIN)
                        .orElse(false), "and the player was saved at once");
        // Passing true runs the arrival round, which finds nothing left to deliver.
        h.m_246336_(now(graves.deliverReturns(List.of(p), true)).intValue() == 0, "nothing more to return");

        // on the next arrival: the full round looks at every online player, the
        // minute round only at the hinted ones ...
        Grave g2 = grave(id, PVP, false, 0, 0);
        store.addGrave(g2).join();
        // Offline again so this return is queued as well.
        online.remove(id);
        now(GraveActions.returnGrave(graves, id, "Alex", g2.shortId(), "Mod"));
        store.deleteExtra("grave_return", id).join(); // the hint lost
        online.put(id, p);
        p.m_150109_().m_6211_();
        // With the hint deleted, the one-argument round delivers nothing even though the grave is
        // marked.
        h.m_246336_(now(graves.deliverReturns(List.of(p))).intValue() == 0,
                "the minute round needs the hint");
        // ... the arrival finds the mark by itself
        h.m_246336_(now(graves.deliverReturns(List.of(p), true)).intValue() == 1
                        && p.m_150109_().m_8020_(0).m_150930_(Items.f_42388_),
                "the arrival finds the mark");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_busy_return_is_tried_again_and_a_queued_one_is_never_lost_to_the_hint(GameTestHelper h) {
        MemoryStore real = new MemoryStore();
        // When set, the next updateGrave answers false without touching the real store, then
        // clears itself, so exactly one write is refused.
        boolean[] refuse = {false};
        SyncStore flaky = hooked(real, m -> m.getName().equals("updateGrave") && refuse[0]
                ? (Function<Object[], Object>) args -> { refuse[0] = false; return CompletableFuture.completedFuture(false); }
                : null);
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), flaky, HUB);
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> hub, 2);
        UUID id = UUID.randomUUID();
        Map<UUID, ServerPlayer> online = new HashMap<>();
        graves.setLivePlayerLookup(online::get);

        Grave g = grave(id, PVP, false, 0, 0);
        real.addGrave(g).join();
        // The online map is still empty, so this return is queued.
        now(GraveActions.returnGrave(graves, id, "Alex", g.shortId(), "Mod"));
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        online.put(id, p);

        refuse[0] = true; // the grave changed meanwhile: the hint kept, held for the next round
        // The refused write means no delivery this round.
        h.m_246336_(now(graves.deliverReturns(List.of(p))).intValue() == 0,
                "the grave changed meanwhile: not returned this round");
        // The mark stays on the grave and a hint is written again, so the next round retries it.
        h.m_246336_(marked(real.grave(g.id()).join().orElseThrow())
                        && real.extra("grave_return", id).join().isPresent(),
                "still marked, a new hint for the next round");
        // The flag has already reset, so the retry writes and delivers.
        h.m_246336_(now(graves.deliverReturns(List.of(p))).intValue() == 1
                        && p.m_150109_().m_8020_(0).m_150930_(Items.f_42388_),
                "returned the next round");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_player_still_arriving_gets_it_once_their_data_is_here_and_a_refused_one_never(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB, new ArrivalPolicy(60000, false));
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> hub, 2);
        UUID id = UUID.randomUUID();
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        graves.setLivePlayerLookup(Map.of(id, p)::get);

        Grave g = grave(id, PVP, false, 0, 100);
        store.addGrave(g).join();
        store.setPresence(id, PVP, true).join(); // still present on another server
        // The login happens while the player is present on PVP, so the hub keeps them syncing
        // until a later tick.
        hub.onLogin(p, 0L);

        // still arriving: queued, not put into the copy that is about to be replaced
        GraveReturn r = now(GraveActions.returnGrave(graves, id, "Alex", g.shortId(), "Mod"));
        h.m_246336_(r.outcome() == GraveReturn.Outcome.QUEUED, "still arriving: queued, not put into the copy that is about to be replaced: " + r);
        // Even the arrival round delivers nothing while the player's data has not arrived.
        h.m_246336_(now(graves.deliverReturns(List.of(p), true)).intValue() == 0 && p.m_150109_().m_7983_(),
                "nothing while they are still arriving");

        // their data has arrived: the next arrival delivers it
        store.setPresence(id, PVP, false).join();
        // Presence cleared, then a tick lets the hub finish the arrival, as the next check
        // confirms.
        hub.tick(1);
        h.m_246336_(!SyncService.isSyncing(id), "arrived");
        h.m_246336_(now(graves.deliverReturns(List.of(p), true)).intValue() == 1
                        && p.m_150109_().m_8020_(0).m_150930_(Items.f_42388_),
                "then returned");
        // Ends this player's session before the second player is tested on the same hub.
        hub.onLogout(p);

        // a failed restore: refused, and then the return refuses them too
        UUID other = UUID.randomUUID();
        ServerPlayer q = TestPlayers.mockServerPlayer(h, other);
        Grave g2 = grave(other, PVP, false, 0, 0);
        store.addGrave(g2).join();
        // A stored LOGOUT snapshot taken from q gives the restore something to attempt.
        store.save(other, PVP, SaveCause.LOGOUT,
                PlayerSnapshotCodec.encode(PlayerSnapshotCodec.capture(q))).join();
        graves.setLivePlayerLookup(Map.of(other, q)::get);
        // Forces the next restore to throw, so the login after the tick ends in a refused state.
        hub.failNextRestore(new IllegalStateException("test: the restore fails"));
        hub.onLogin(q, 0L);
        hub.tick(2);
        h.m_246336_(hub.refused(other), "refused");
        // a return must not deliver onto the inventory of a refused player
        ServerPlayer still = TestPlayers.mockServerPlayer(h, other);
        graves.setLivePlayerLookup(Map.of(other, still)::get);
        // The command path reports FAILED for a refused player, and the direct call reports BUSY.
        h.m_246336_(now(GraveActions.returnGrave(graves, other, "Bob", g2.shortId(), "Mod")).outcome()
                        == GraveReturn.Outcome.FAILED, "the return says so");
        h.m_246336_(now(graves.access().giveBack(still, g2.id(), "Mod")).outcome()
                        == GraveReturn.Outcome.BUSY, "the return itself refuses them");
        // The arrival round skips them too; the inventory stays empty and the grave keeps its 3
        // stacks.
        h.m_246336_(now(graves.deliverReturns(List.of(still), true)).intValue() == 0 && still.m_150109_().m_7983_()
                        && store.grave(g2.id()).join().orElseThrow().stacks() == 3,
                "and nothing is delivered");
        hub.onLogout(q);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_player_on_another_server_is_named_and_with_the_sync_off_offline_fails(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> hub, 2);
        UUID id = UUID.randomUUID();
        // online somewhere this server cannot get at
        Map<UUID, ServerPlayer> localPlayers = new HashMap<>();
        // The lookup stays empty while the store shows the player present on PVP.
        graves.setLivePlayerLookup(localPlayers::get);

        Grave g = grave(id, PVP, false, 0, 100);
        store.addGrave(g).join();
        store.setPresence(id, PVP, true).join();
        GraveReturn r = now(GraveActions.returnGrave(graves, id, "Alex", g.shortId(), "Mod"));
        // ONLINE names PVP as the server to return it on, and the grave is not marked.
        h.m_246336_(r.outcome() == GraveReturn.Outcome.ONLINE && r.serverId().equals(PVP)
                        && !marked(store.grave(g.id()).join().orElseThrow()),
                "on pvp: return it there, nothing marked: " + r);

        // with the sync off, an offline player's return fails
        WorldGraveStore world = new WorldGraveStore();
        // A null hub means no sync, so an offline player cannot be queued and the return fails.
        GraveService off = new GraveService(h.m_177100_().m_7654_(), world, () -> null, 2);
        Map<UUID, ServerPlayer> localOnline = new HashMap<>();
        off.setLivePlayerLookup(localOnline::get);
        Grave local = grave(id, "", false, 0, 100);
        world.addGrave(local).join();
        h.m_246336_(now(GraveActions.returnGrave(off, id, "Alex", local.shortId(), "Mod")).outcome()
                        == GraveReturn.Outcome.FAILED,
                "offline with the sync off: failed");
        h.m_177412_();
    }
}
