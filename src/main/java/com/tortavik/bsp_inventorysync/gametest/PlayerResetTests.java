package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.command.AdminActions;
import com.tortavik.bsp_inventorysync.compat.PlayerReset;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.grave.GraveActions;
import com.tortavik.bsp_inventorysync.grave.GraveBlockEntity;
import com.tortavik.bsp_inventorysync.grave.GraveContents;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.grave.WorldGraveStore;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * What a player reset forgets: the origin forgets the player's gives, extras and
 * graves but keeps the snapshots; a late server forgets what dates from before the
 * reset; the grace window keeps stacks given just before it; a grave that could not
 * be emptied is neither listed, recovered, opened nor handed over; and a server with
 * its sync off forgets what it holds itself.
 *
 * <p>Database failures come from a hooked store.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class PlayerResetTests {

    private static final String EMPTY = "empty";
    private static final String HUB = "hub";
    private static final String PVP = "pvp";

    /** The time of the reset. */
    private static final long RESET = 100_000L;
    /** Before it. */
    private static final long BEFORE = 10_000L;
    /** Inside the grace window, just before the reset. */
    private static final long JUST_BEFORE = RESET - 3_000L;
    /** After it. */
    private static final long AFTER = 200_000L;

    /**
     * Fails instead of waiting. Each future checked this way must already be complete when it
     * returns, so a future that still depends on later work makes the test fail at once rather
     * than block the game thread on join.
     */
    private static <T> T now(CompletableFuture<T> future) {
        if (!future.isDone()) throw new AssertionError("the future is not done yet");
        return future.join();
    }

    /**
     * The death time fills both time fields. Whichever one the reset compares, the grave dates
     * from diedAt.
     */
    private static Grave grave(UUID owner, String serverId, boolean placed, long diedAt, BlockPos at) {
        List<GraveContents.Entry> slots =
                List.of(new GraveContents.Entry("inv:0", new ItemStack(Items.f_42388_)));
        return new Grave(UUID.randomUUID(), owner, "Alex", serverId, "minecraft:overworld",
                at.m_123341_(), at.m_123342_(), at.m_123343_(), placed, diedAt, diedAt, 0L, 30,
                slots.size(), 0L, new GraveContents(slots, new CompoundTag()).encode());
    }

    /** The headstone's block-entity here, naming this grave. */
    private static boolean standing(GameTestHelper h, BlockPos abs, Grave grave) {
        return h.m_177100_().m_7702_(abs) instanceof GraveBlockEntity be && grave.id().equals(be.graveId());
    }

    /**
     * A payload that carries no time, so a late server has nothing to compare with the reset and
     * must leave it.
     */
    private static byte[] one() {
        return new byte[] {1};
    }

    /** An 8-byte big-endian instant. */
    private static byte[] at(long millis) {
        // ByteBuffer writes big-endian by default. at(10_000) gives 00 00 00 00 00 00 27 10.
        return ByteBuffer.allocate(8).putLong(millis).array();
    }

    private static byte[] give(Item item, int count) {
        return GiveService.encode(new ItemStack(item, count));
    }

    /**
     * A store that behaves like {@code real} unless the hook answers for a method:
     * with a value, or with a function of the call's arguments.
     */
    private static SyncStore hooked(MemoryStore real, Function<Method, Object> hook) {
        // Every call goes through the hook first. A null answer means the call is not hooked, so a
        // hooked method can never answer null itself.
        return (SyncStore) Proxy.newProxyInstance(
                SyncStore.class.getClassLoader(), new Class[] {SyncStore.class},
                (proxy, m, args) -> {
                    Object answer = hook.apply(m);
                    // A Function answer is called with the call's own arguments, so a hook can
                    // decide per grave or per player. Any other answer is returned as it is, for
                    // example an already-failed future.
                    if (answer != null) return answer instanceof Function<?, ?> f ? ((Function<Object[], Object>) f).apply(args) : answer;
                    // Unwraps the reflection wrapper, so a caller sees the real store's own
                    // exception as if the store had been called directly.
                    try { return m.invoke(real, args); }
                    catch (InvocationTargetException e) { throw e.getCause(); }
                });
    }

    private static String text(List<Component> lines) {
        StringBuilder b = new StringBuilder();
        lines.forEach(c -> b.append(c.getString()).append('\n'));
        return b.toString();
    }

    /** The origin: everything of theirs goes, the snapshots stay, the graves clear here and on disk. */
    @GameTest(m_177046_ = EMPTY)
    public static void the_origin_forgets_gives_extras_and_graves_but_keeps_the_snapshots(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The store stamps each row with this clock when it is written. Moving it before a write
        // dates that row.
        AtomicLong clock = new AtomicLong(BEFORE);
        MemoryStore store = new MemoryStore(clock::get);
        SyncService hub = new SyncService(server, store, HUB);
        GiveService gives = new GiveService(server, store, HUB, 5_000L);
        WorldGraveStore world = new WorldGraveStore();
        GraveService graves = new GraveService(server, world, () -> hub, 2);
        UUID id = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        // The reset record lives in the server's world data, which outlives a single test.
        // Clearing it starts the player unreset.
        PlayerReset.clearForTests(server, id);
        // Map.of().get answers null for every id, so no owner counts as online.
        graves.setLivePlayerLookup(Map.<UUID, ServerPlayer>of()::get);

        store.save(id, HUB, SaveCause.LOGOUT, new byte[] {9}).join();
        store.save(id, HUB, SaveCause.AUTOSAVE, new byte[] {8}).join();
        store.addGive(id, give(Items.f_42616_, 5), "Admin").join();
        store.addGive(id, give(Items.f_42415_, 2), "Admin").join();
        store.addGive(other, give(Items.f_42616_, 1), "Admin").join();
        for (String kind : List.of("give_declined", "grave_notice", "grave_return")) {
            store.putExtra(kind, id, one()).join();
            store.putExtra(kind, other, one()).join();
        }
        // A kind outside the three the reset clears, so it must survive. That is why extras() is
        // 3, not 4.
        store.putExtra("backpack", id, one()).join();

        // Graves of theirs: one with its headstone placed here, one on another
        // server; and one of another player's.
        BlockPos here = h.m_177449_(new BlockPos(1, 2, 1));
        Grave standingHere = grave(id, HUB, true, BEFORE, here);
        GraveService.placeBlock(h.m_177100_(), here, Direction.NORTH, standingHere.id(),
                id, "Alex", BEFORE, BEFORE, true);
        Grave onPvp = grave(id, PVP, true, BEFORE, here.m_122029_());
        // Same spot, another owner. The reset must tell graves apart by owner, not by where they
        // lie.
        Grave theirs = grave(other, HUB, false, BEFORE, here);
        store.addGrave(standingHere).join();
        store.addGrave(onPvp).join();
        store.addGrave(theirs).join();
        // And one of theirs only in this world's data.
        Grave waiting = grave(id, HUB, false, BEFORE, here);
        world.addGrave(waiting).join();
        h.m_246336_(standing(h, here, standingHere), "a headstone of theirs stands here");

        clock.set(RESET);
        // The last argument true runs the reset as the origin, which forgets regardless of dates.
        PlayerReset.Forgot f = now(PlayerReset.forget(server, store, gives, graves, id, "Alex", RESET, true));
        // 2 gives and 3 extras of this player only. 2 graves in the store: the one here and the
        // one on pvp. 1 grave only in world data.
        h.m_246336_(f.gives() == 2 && f.extras() == 3 && f.graves() == 2 && f.localGraves() == 1 && f.complete(),
                "everything of theirs went: " + f);

        h.m_246336_(store.gives(List.of(id)).join().isEmpty()
                && store.gives(List.of(other)).join().size() == 1,
                "their waiting stacks, not another player's");
        for (String kind : List.of("give_declined", "grave_notice", "grave_return")) {
            h.m_246336_(store.extra(kind, id).join().isEmpty() && store.extra(kind, other).join().isPresent(),
                    kind + ": theirs gone, another player's kept");
        }
        h.m_246336_(store.extra("backpack", id).join().isPresent(),
                "an extra of another kind is not the player's");

        // The empty marker, not a delete: an old copy of another server would read
        // "not found", re-insert the grave and bring it straight back.
        List<Grave> left = store.graves(id).join();
        h.m_246336_(left.size() == 2 && left.stream().allMatch(Grave::empty),
                "their graves on every server are empty markers, so no old copy brings them back: " + left);
        // addGrave answers false when the id exists. That refusal is what keeps the marker in
        // place.
        h.m_246336_(!store.addGrave(standingHere).join() && store.grave(standingHere.id()).join().orElseThrow().empty(),
                "an old copy sent again finds its id taken");
        h.m_246336_(store.graves(other).join().stream().noneMatch(Grave::empty), "another player's grave is untouched");
        h.m_246336_(world.graves(id).join().stream().allMatch(Grave::empty),
                "the one in this world's data is a marker too (it carries the marker to the database)");

        h.m_246336_(!standing(h, here, standingHere), "the headstone standing here is gone");

        h.m_246336_(store.history(id).join().size() == 2, "the snapshot history is kept, for /invsync restore");

        h.m_246336_(PlayerReset.Gate.get(server).resetAt(id) == RESET, "this server's record of the reset is in its world data");

        // A restore keeps the player's reset stamp, so BSP-Core does not wipe
        // what it puts back.
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 3));
        // Saved before the inventory is cleared, so this version holds the 3 items the restore
        // must bring back.
        long preReset = hub.save(p, SaveCause.LOGOUT).join().version();
        p.m_150109_().m_6211_();
        CompoundTag persisted = new CompoundTag();
        // The reset stamp, written where PlayerReset.stamp reads it from the player's persisted
        // data.
        persisted.m_128356_("bsp_core:ResetAt", RESET);
        p.getPersistentData().m_128365_("PlayerPersisted", persisted);

        List<String> rolled = AdminActions.restore(hub, server, p, preReset).join();
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42410_) == 3, "the items from before the reset are back: " + rolled);
        Long kept = PlayerReset.stamp(p);
        h.m_246336_(kept != null && kept == RESET,
                "and the stamp is kept, so BSP-Core does not wipe them again: " + kept);

        // The newest save carries the stamp too.
        long saved = store.latest(id).join().orElseThrow().version();
        // A fresh player with no stamp of its own, so any stamp it ends up with came from the
        // save.
        ServerPlayer elsewhere = TestPlayers.mockServerPlayer(h, id);
        AdminActions.restore(hub, server, elsewhere, saved).join();
        Long carried = PlayerReset.stamp(elsewhere);
        h.m_246336_(carried != null && carried == RESET && elsewhere.m_150109_().m_18947_(Items.f_42410_) == 3,
                "the admin save carries the stamp: " + carried);
        h.m_246336_(PlayerReset.stamp(TestPlayers.mockServerPlayer(h)) == null,
                "a player never reset has no stamp");

        h.m_177412_();
    }

    /**
     * A late server: what dates from before the reset goes, what came after it
     * stays, and so does a stack given just before it, inside the grace window.
     * The notices carry no time and stay.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_late_server_forgets_what_dates_from_before_the_reset_but_not_the_notices(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        AtomicLong clock = new AtomicLong(BEFORE);
        MemoryStore store = new MemoryStore(clock::get);
        SyncService pvp = new SyncService(server, store, PVP);
        GiveService gives = new GiveService(server, store, PVP, 5_000L);
        WorldGraveStore world = new WorldGraveStore();
        GraveService graves = new GraveService(server, world, () -> pvp, 2);
        UUID id = UUID.randomUUID();
        PlayerReset.clearForTests(server, id);
        graves.setLivePlayerLookup(Map.<UUID, ServerPlayer>of()::get);

        // 90 s before the reset, outside the grace window. Forgotten.
        store.addGive(id, give(Items.f_42616_, 5), "Admin").join();       // before the grace window (lost)
        clock.set(JUST_BEFORE);
        store.addGive(id, give(Items.f_42417_, 1), "Admin").join();       // inside it (kept)
        clock.set(AFTER);
        store.addGive(id, give(Items.f_42415_, 1), "Admin").join();       // after (kept)

        // The Cancel carries its own time, so a late server can date it.
        store.putExtra("give_declined", id, at(BEFORE)).join();           // a Cancel, before the reset (lost)
        store.putExtra("grave_notice", id, one()).join();
        store.putExtra("grave_return", id, one()).join();

        BlockPos here = h.m_177449_(new BlockPos(1, 2, 1));
        Grave netGrave = grave(id, PVP, true, BEFORE, here);
        GraveService.placeBlock(h.m_177100_(), here, Direction.NORTH, netGrave.id(),
                id, "Alex", BEFORE, BEFORE, true);
        store.addGrave(netGrave).join();
        // From another server but dated after the reset. A late server compares dates on every
        // server's graves and keeps this one.
        Grave newer = grave(id, HUB, false, AFTER, here);
        store.addGrave(newer).join();
        // And two in this world's data.
        Grave before = grave(id, PVP, false, BEFORE, here);
        Grave after = grave(id, PVP, false, AFTER, here);
        world.addGrave(before).join();
        world.addGrave(after).join();

        // false runs it as a late server, which forgets only what dates from before the reset.
        PlayerReset.Forgot f = now(PlayerReset.forget(server, store, gives, graves, id, "Alex", RESET, false));
        // The one old give, the one dated Cancel, the one old grave in the store, and the one old
        // grave in world data.
        h.m_246336_(f.gives() == 1 && f.extras() == 1 && f.graves() == 1 && f.localGraves() == 1,
                "what dates from before the reset, on any server: " + f);
        h.m_246336_(store.gives(List.of(id)).join().size() == 2,
                "the stacks given just before (inside the grace) and after the reset wait on");
        h.m_246336_(store.extra("give_declined", id).join().isEmpty(),
                "a Cancel from before the reset goes (it carries its time)");
        h.m_246336_(store.extra("grave_notice", id).join().isPresent() && store.extra("grave_return", id).join().isPresent(),
                "the notices and return hints carry no time: they are the origin's to delete");
        h.m_246336_(store.grave(netGrave.id()).join().orElseThrow().empty()
                        && !store.grave(newer.id()).join().orElseThrow().empty(),
                "the old grave emptied, the new one kept");
        h.m_246336_(!standing(h, here, netGrave), "its headstone here goes once the marker is written");
        h.m_246336_(world.grave(before.id()).join().orElseThrow().empty()
                        && !world.grave(after.id()).join().orElseThrow().empty(),
                "a grave from after the reset is kept");

        h.m_177412_();
    }

    /**
     * Hearing the same reset again finds nothing left to forget, so what came after
     * it stays. With its sync off, a server forgets what it holds itself.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void hearing_of_the_same_reset_twice_keeps_what_came_after_it_and_the_sync_off_forgets_its_own(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        AtomicLong clock = new AtomicLong(BEFORE);
        MemoryStore store = new MemoryStore(clock::get);
        SyncService hub = new SyncService(server, store, HUB);
        GiveService gives = new GiveService(server, store, HUB, 5_000L);
        GraveService graves = new GraveService(server, new WorldGraveStore(), () -> hub, 2);
        UUID id = UUID.randomUUID();
        PlayerReset.clearForTests(server, id);
        graves.setLivePlayerLookup(Map.<UUID, ServerPlayer>of()::get);

        // Written at BEFORE, so the first reset forgets it.
        store.addGive(id, give(Items.f_42616_, 5), "Admin").join();
        h.m_246336_(now(PlayerReset.forget(server, store, gives, graves, id, "Alex", RESET, true)).gives() == 1, "the first time it goes");

        clock.set(AFTER);
        store.addGive(id, give(Items.f_42415_, 1), "Admin").join();
        store.putExtra("give_declined", id, at(AFTER)).join();
        store.putExtra("grave_notice", id, one()).join();
        Grave later = grave(id, HUB, false, AFTER, BlockPos.f_121853_);
        store.addGrave(later).join();

        // Everything now dates from after the reset, so a second hearing finds nothing to forget.
        PlayerReset.Forgot again = now(PlayerReset.forget(server, store, gives, graves, id, "Alex", RESET, true));
        h.m_246336_(again.nothing(), "the same reset again forgets nothing: " + again);
        h.m_246336_(store.gives(List.of(id)).join().size() == 1 && store.extra("give_declined", id).join().isPresent()
                        && store.extra("grave_notice", id).join().isPresent()
                        && !store.grave(later.id()).join().orElseThrow().empty(),
                "what came after the reset is kept");
        h.m_246336_(now(PlayerReset.forget(server, store, gives, graves, id, "Alex", RESET, false)).nothing(),
                "and from a late server too");

        // And with no SyncService at all, as while the sync is off.
        AtomicLong offClock = new AtomicLong(BEFORE);
        MemoryStore own = new MemoryStore(offClock::get);
        // No server id and, below, no SyncService: the sync is off.
        GiveService offGives = new GiveService(server, own, null, 5_000L);
        WorldGraveStore offWorld = new WorldGraveStore();
        GraveService offGraves = new GraveService(server, offWorld, () -> null, 2);
        UUID off = UUID.randomUUID();
        UUID steve = UUID.randomUUID();
        PlayerReset.clearForTests(server, off);
        PlayerReset.clearForTests(server, steve);
        offGraves.setLivePlayerLookup(Map.<UUID, ServerPlayer>of()::get);

        own.addGive(off, give(Items.f_42616_, 5), "Admin").join();
        own.putExtra("give_declined", off, at(BEFORE)).join();
        // Another player's Cancel, dated after the reset. It must stay when that player's reset is
        // heard.
        own.putExtra("give_declined", steve, at(AFTER)).join();
        offWorld.addGrave(grave(off, "", false, BEFORE, BlockPos.f_121853_)).join();

        // With no shared store (null), only what this server holds itself can go. So graves() is
        // 0.
        PlayerReset.Forgot f = now(PlayerReset.forget(server, null, offGives, offGraves, off, "Alex", RESET, false));
        h.m_246336_(f.gives() == 1 && f.extras() == 1 && f.localGraves() == 1 && f.graves() == 0,
                "this server's own, though it was typed elsewhere: " + f);
        h.m_246336_(own.gives(List.of(off)).join().isEmpty() && own.extra("give_declined", off).join().isEmpty()
                        && offWorld.graves(off).join().stream().allMatch(Grave::empty),
                "all gone");
        h.m_246336_(now(PlayerReset.forget(server, null, offGives, offGraves, steve, "Steve", RESET, false)).nothing()
                        && own.extra("give_declined", steve).join().isPresent(),
                "a Cancel made after the reset is kept");

        h.m_177412_();
    }

    /**
     * A grave the reset could not empty is not listed, recovered, opened or handed
     * over. A grave whose first write was refused is read again and emptied on the
     * retry.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_grave_that_could_not_be_emptied_stays_out_of_reach(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryStore real = new MemoryStore(() -> BEFORE);

        // `stuck` never takes the empty-out; `once` refuses the first attempt and
        // takes the second.
        BlockPos here = h.m_177449_(new BlockPos(1, 2, 1));
        BlockPos there = h.m_177449_(new BlockPos(3, 2, 1));
        UUID id = UUID.randomUUID();
        Grave stuck = grave(id, HUB, true, BEFORE, here);
        Grave once = grave(id, HUB, true, BEFORE, there);
        Set<UUID> refusedOnce = new HashSet<>();
        // Only updateGrave is hooked. Every other call reaches the real store.
        SyncStore store = hooked(real, m -> m.getName().equals("updateGrave")
                ? (Function<Object[], Object>) args -> {
                    Grave g = (Grave) args[0];
                    // Set.add returns true only the first time it sees an id. So `once` is refused
                    // on its first write and goes to the real store on the second, while `stuck`
                    // is refused every time.
                    if (!g.id().equals(stuck.id()) && !refusedOnce.add(g.id())) return real.updateGrave(g);
                    // A completed false future is a refused write, not a failure. The reset has to
                    // read the grave again and retry it.
                    return CompletableFuture.completedFuture(false);
                } : null);
        SyncService hub = new SyncService(server, store, HUB);
        GraveService graves = new GraveService(server, new WorldGraveStore(), () -> hub, 2);
        PlayerReset.clearForTests(server, id);
        Map<UUID, ServerPlayer> online = new HashMap<>();
        graves.setLivePlayerLookup(online::get);
        // Both headstones placed in this world.
        GraveService.placeBlock(h.m_177100_(), here, Direction.NORTH, stuck.id(), id, "Alex", BEFORE, BEFORE, true);
        GraveService.placeBlock(h.m_177100_(), there, Direction.NORTH, once.id(), id, "Alex", BEFORE, BEFORE, true);
        real.addGrave(stuck).join();
        real.addGrave(once).join();

        // No GiveService; the reset must still handle the graves without one.
        PlayerReset.Forgot f = now(PlayerReset.forget(server, store, null, graves, id, "Alex", RESET, true));
        // Only `once` counts. `stuck` leaves the reset incomplete.
        h.m_246336_(f.graves() == 1 && !f.complete(), "one emptied after a retry, one not: " + f);
        h.m_246336_(real.grave(once.id()).join().orElseThrow().empty() && !standing(h, there, once),
                "a refused write is read again and tried again; then its headstone goes");
        // The one that could not be emptied keeps its headstone.
        h.m_246336_(!real.grave(stuck.id()).join().orElseThrow().empty() && standing(h, here, stuck),
                "the headstone stays while the grave could not be emptied");

        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        online.put(id, p);

        // Listed as of AFTER, so the gate treats both graves as dating from before the reset.
        h.m_246336_(text(now(GraveActions.list(graves, id, AFTER))).contains("no graves"),
                "/grave lists nothing from before the reset");
        // A non-null answer is the refusal.
        h.m_246336_(now(GraveActions.recover(graves, p, stuck.shortId(), AFTER)) != null, "/grave recover refuses it");
        // A null answer means nothing was handed over.
        h.m_246336_(now(graves.access().open(p, stuck.id(), false, h.m_177100_().m_46472_(), here)) == null,
                "the headstone opens as empty");
        // Opening it removes the block and hands nothing over; the row stays.
        h.m_246336_(!standing(h, here, stuck) && p.m_150109_().m_7983_()
                        && !real.grave(stuck.id()).join().orElseThrow().empty(),
                "and goes, nothing handed over; the row stays for an admin");
        // With its block gone it is still not offered for recovery: the condition
        // is the row, not the block.
        h.m_246336_(text(now(GraveActions.list(graves, id, AFTER))).contains("no graves"),
                "with its block gone it is still not offered for recovery");
        ServerPlayer other = TestPlayers.mockServerPlayer(h);
        // Another player, with no dimension or position, still gets nothing.
        h.m_246336_(now(graves.access().open(other, stuck.id(), false, null, null)) == null, "nor opened by anyone else");

        h.m_177412_();
    }

    /**
     * A reset heard while the database is down leaves the rows in it, but the
     * record of the reset survives a restart, and nothing from before the reset is
     * handed over when the player arrives.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void nothing_from_before_the_reset_is_handed_over_even_after_a_restart(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        AtomicLong clock = new AtomicLong(BEFORE);
        MemoryStore real = new MemoryStore(clock::get);
        // An array, so the lambda can see the flag flip while the variable itself stays
        // effectively final.
        boolean[] down = {false};
        // While down is set, only the two writes the reset and the arrival depend on fail. Reads
        // still reach the real store, so the reset can still find the rows it cannot change.
        SyncStore store = hooked(real, m ->
                down[0] && (m.getName().equals("takeGive") || m.getName().equals("updateGrave"))
                        ? CompletableFuture.failedFuture(new SQLException("test: the database is down")) : null);
        SyncService pvp = new SyncService(server, store, PVP);
        GiveService gives = new GiveService(server, store, PVP, 5_000L);
        GraveService graves = new GraveService(server, new WorldGraveStore(), () -> pvp, 2);
        UUID id = UUID.randomUUID();
        PlayerReset.clearForTests(server, id);
        Map<UUID, ServerPlayer> online = new HashMap<>();
        graves.setLivePlayerLookup(online::get);

        real.addGive(id, give(Items.f_42616_, 5), "Admin").join();
        Grave old = grave(id, HUB, false, BEFORE, BlockPos.f_121853_);
        real.addGrave(old).join();
        // An admin queued a return of that grave before the reset.
        h.m_246336_(now(GraveActions.returnGrave(graves, id, "Alex", old.shortId(), "Mod")).ok(),
                "an admin queued a return before the reset");

        // The reset was heard while the database was down: the rewrite fails and
        // the rows stay.
        down[0] = true;
        PlayerReset.Forgot f = now(PlayerReset.forget(server, store, gives, graves, id, "Alex", RESET, true));
        // The database comes back only after the reset, so the arrival below can take and drop
        // rows.
        down[0] = false;
        h.m_246336_(!f.complete() && real.gives(List.of(id)).join().size() == 1
                        && !real.grave(old.id()).join().orElseThrow().empty(),
                "the rows survived: " + f);

        // Writes the gate to a tag and loads it back, as a restart would.
        CompoundTag saved = PlayerReset.Gate.get(server).m_7176_(new CompoundTag());
        h.m_246336_(PlayerReset.Gate.load(saved).resetAt(id) == RESET, "the record survives a restart");
        // Clears the in-world record, so the reset time must now come from the player's own data.
        PlayerReset.clearForTests(server, id);

        // One stack given inside the grace window, one after the reset.
        clock.set(JUST_BEFORE);
        real.addGive(id, give(Items.f_42417_, 1), "Admin").join();
        clock.set(AFTER);
        real.addGive(id, give(Items.f_42415_, 1), "Admin").join();

        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        // The reset time now comes from the player's own data.
        CompoundTag persisted = new CompoundTag();
        persisted.m_128356_("bsp_core:ResetAt", RESET);
        p.getPersistentData().m_128365_("PlayerPersisted", persisted);
        online.put(id, p);
        // With the world record cleared and no player given, there is no reset time: 0.
        h.m_246336_(PlayerReset.resetAt(server, id, p) == RESET && PlayerReset.resetAt(server, id, null) == 0L,
                "the reset time from the player's own data");
        now(gives.arrived(p, true));
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42616_) == 0, "the stack from before the reset is not handed over");
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42415_) == 1 && p.m_150109_().m_18947_(Items.f_42417_) == 1,
                "the ones given after it, or inside the clock grace, are");
        // The stack from before the reset is taken and dropped, not handed over or written back as
        // a new row.
        h.m_246336_(real.gives(List.of(id)).join().isEmpty(), "and the old row is dropped, not put back as a new one");

        // And the grave queued for return: still in the store, but dated before the reset.
        h.m_246336_(now(graves.deliverReturns(List.of(p), true)) == 0 && p.m_150109_().m_18947_(Items.f_42388_) == 0,
                "nor the grave queued for return");
        h.m_177412_();
    }

    /**
     * The reset event class is looked up by name; a missing class, or one that is
     * not an event, registers nothing.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void the_reset_is_heard_through_an_event_class_found_by_name_and_not_without_one(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        UUID id = UUID.randomUUID();
        PlayerReset.clearForTests(server, id);

        // Registered by class name, as a class that may not be on the classpath must be.
        h.m_246336_(PlayerReset.register(FakeResetEvent.class.getName()) && PlayerReset.registered(FakeResetEvent.class.getName()),
                "registered by name");
        MinecraftForge.EVENT_BUS.post(new FakeResetEvent(server, id, "Alex", RESET, false));
        h.m_246336_(PlayerReset.Gate.get(server).resetAt(id) == RESET,
                "the getters were read and the reset recorded: " + PlayerReset.Gate.get(server).resetAt(id));
        // Worked example: BEFORE is 90 s before the reset and counts as forgotten. JUST_BEFORE is
        // 3 s before it and does not. So the grace window is at least 3 s and less than 90 s.
        h.m_246336_(PlayerReset.forgotten(server, id, null, BEFORE) && !PlayerReset.forgotten(server, id, null, JUST_BEFORE)
                        && !PlayerReset.forgotten(server, id, null, AFTER),
                "the gate: well before the reset, not inside the grace or after");
        PlayerReset.clearForTests(server, id);

        // No such class: nothing registered, no error.
        String missing = "com.tortavik.bsp_core.api.event.NoSuchResetEvent";
        h.m_246336_(!PlayerReset.register(missing) && !PlayerReset.registered(missing), "class not found: nothing registered");
        // The class exists but is not an event, so nothing is registered.
        h.m_246336_(!PlayerReset.register("java.lang.String") && !PlayerReset.registered("java.lang.String"),
                "not an event: nothing registered");

        h.m_177412_();
    }
}
