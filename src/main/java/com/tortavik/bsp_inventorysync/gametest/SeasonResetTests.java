/*
 * Game tests for the season reset. Each test runs inside withGate, which sets this server's
 * PlayerReset gate to 0 and puts the old value back at the end. Most tests build MemoryStore,
 * GiveService, GraveService and sometimes SyncService around an AtomicLong clock, then add gives,
 * extras, graves and headstones dated before, inside or after RESET. They then call
 * SeasonReset.forgetAll and check both its Dropped counts and what is left in the stores and the
 * world. The origin flag decides whether the shared rows change; without it, only this world's own
 * graves and headstones are forgotten. The last two tests check that an admin restore keeps the
 * reset stamps, and that SeasonReset finds its event class by name and reads its getters by
 * reflection.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent;
import com.tortavik.bsp_inventorysync.command.AdminActions;
import com.tortavik.bsp_inventorysync.compat.PlayerReset;
import com.tortavik.bsp_inventorysync.compat.SeasonReset;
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

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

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
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, every test's template name, EMPTY, is looked up as written, without
 * the class name in front.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class SeasonResetTests {

    /**
     * The structure template that every test here runs in.
     */
    private static final String EMPTY = "empty";
    /**
     * Server id used for the origin and for the shared copies; a grave tagged with it counts as a
     * shared row.
     */
    private static final String HUB = "hub";
    /**
     * Id of a second server: the non-origin in the second test, and the home of a shared grave in
     * the first.
     */
    private static final String PVP = "pvp";

    /** The time of the season reset. */
    private static final long RESET = 100_000L;
    /** Before it: forgotten. */
    private static final long BEFORE = 10_000L;
    /** Inside the grace: kept. */
    private static final long JUST_BEFORE = RESET - 3_000L;
    /** After it: kept. */
    private static final long AFTER = 200_000L;

    /**
     * Requires a future that has already completed, so a result that waits for a later tick fails
     * at once with a clear message instead of waiting in join.
     */
    private static <T> T now(CompletableFuture<T> future) {
        if (!future.isDone()) throw new AssertionError("the future is not done yet");
        return future.join();
    }

    /**
     * Runs the body with this server's season gate set to 0, puts the gate back afterwards and
     * passes the test.
     */
    private static void withGate(GameTestHelper h, Consumer<MinecraftServer> body) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The gate belongs to the server, so every test on this server shares it; it is read here
        // so it can be put back in the finally block.
        PlayerReset.Gate gate = PlayerReset.Gate.get(server);
        long was = gate.seasonAt();
        try {
            // A gate of 0 means no season reset has been recorded yet, so the tests see only the
            // resets they run themselves.
            gate.setSeasonForTests(0L);
            body.accept(server);
        } finally {
            // This runs even when a check in the body throws, so a failed test never leaves its
            // own gate value for the next test.
            gate.setSeasonForTests(was);
        }
        // This is reached only when the body returns normally, so any check that throws keeps the
        // test from passing.
        h.m_177412_();
    }

    /**
     * Builds a grave holding one entry, a single item under the key "inv:0", in the overworld at
     * the given spot. diedAt is used for both time fields, so the grave's age relative to RESET
     * depends only on it.
     */
    private static Grave grave(UUID owner, String name, String serverId, boolean placed,
            long diedAt, BlockPos at) {
        List<GraveContents.Entry> entries =
                List.of(new GraveContents.Entry("inv:0", new ItemStack(Items.f_42388_)));
        return new Grave(UUID.randomUUID(), owner, name, serverId, "minecraft:overworld",
                at.m_123341_(), at.m_123342_(), at.m_123343_(), placed, diedAt, diedAt, 0L, 30,
                entries.size(), 0L, new GraveContents(entries, new CompoundTag()).encode());
    }

    /**
     * True only when the block entity at abs is a grave headstone carrying g's id; an empty spot,
     * or another grave's headstone, gives false.
     */
    private static boolean standing(GameTestHelper h, BlockPos abs, Grave g) {
        return h.m_177100_().m_7702_(abs) instanceof GraveBlockEntity be
                && g.id().equals(be.graveId());
    }

    /** A placed headstone for a new grave at the spot abs, in this world and in the store. */
    private static Grave place(GameTestHelper h, SyncStore store, UUID owner, String serverId,
            BlockPos abs) {
        // Dated BEFORE, so the reset always treats this grave as part of the old season.
        Grave g = grave(owner, "Alex", serverId, true, BEFORE, abs);
        // The headstone goes in the world first and the row goes in the store second; both are
        // needed, because forgetAll counts removed headstones apart from rows.
        GraveService.placeBlock(h.m_177100_(), abs, Direction.NORTH, g.id(), owner, "Alex",
                BEFORE, BEFORE, true);
        store.addGrave(g).join();
        return g;
    }

    /**
     * A payload that carries no time, like the notices and return hints; these are forgotten only
     * on the first run of a reset.
     */
    private static byte[] one() {
        return new byte[]{1};
    }

    /**
     * Eight big-endian bytes holding the time in milliseconds, the form a give_declined extra
     * takes; for example, at(BEFORE) holds 10_000, which is then compared with the reset.
     */
    private static byte[] at(long millis) {
        return ByteBuffer.allocate(Long.BYTES).putLong(millis).array();
    }

    /**
     * Encoded the same way GiveService encodes a pending give, so the store holds a real give.
     */
    private static byte[] give(Item item, int n) {
        return GiveService.encode(new ItemStack(item, n));
    }

    /**
     * Puts each line on its own row of text, so a single contains() check can search the whole
     * listing.
     */
    private static String text(List<Component> lines) {
        StringBuilder b = new StringBuilder();
        lines.forEach(line -> b.append(line.getString()).append('\n'));
        return b.toString();
    }

    /** The origin: every player's gives, extras and graves are forgotten; the snapshots are kept. */
    @GameTest(m_177046_ = EMPTY)
    public static void the_origin_forgets_every_players_gives_extras_and_graves_but_keeps_the_snapshots(GameTestHelper h) {
        // Here the hub is the origin (forgetAll gets true), so the shared rows of every player
        // change along with this world's own rows.
        withGate(h, server -> {
            AtomicLong clock = new AtomicLong(BEFORE);
            // The store takes its time from this clock, and it starts at BEFORE, so the snapshots,
            // gives and extras below all belong to the old season.
            MemoryStore store = new MemoryStore(clock::get);
            SyncService hub = new SyncService(server, store, HUB);
            GiveService gives = new GiveService(server, store, HUB, 5_000L);
            WorldGraveStore world = new WorldGraveStore();
            GraveService graves = new GraveService(server, world, () -> hub, 2);
            // An empty map, so the lookup finds no player online.
            graves.setLivePlayerLookup(Map.<UUID, ServerPlayer>of()::get);

            UUID alex = UUID.randomUUID();
            UUID steve = UUID.randomUUID();
            UUID later = UUID.randomUUID();
            // Each player gets exactly one snapshot, and the test later expects history() to still
            // return exactly one.
            store.save(alex, HUB, SaveCause.LOGOUT, new byte[]{9}).join();
            store.save(steve, HUB, SaveCause.LOGOUT, new byte[]{8}).join();
            store.addGive(alex, give(Items.f_42616_, 5), "Admin").join();
            store.addGive(steve, give(Items.f_42415_, 2), "Admin").join();
            // one extra of each season-bound kind for both players
            for (UUID id : List.of(alex, steve)) {
                for (String kind : List.of("give_declined", "grave_notice", "grave_return")) {
                    store.putExtra(kind, id, kind.equals("give_declined")
                            ? at(BEFORE) : one()).join();
                }
            }
            // an extra of another kind is nothing to do with the season
            store.putExtra("backpack", alex, one()).join();

            BlockPos here = h.m_177449_(new BlockPos(1, 2, 1));
            Grave standingHere = place(h, store, alex, HUB, here);
            // a placed grave on another server
            Grave onPvp = grave(steve, "Steve", PVP, true, BEFORE, here.m_122029_());
            store.addGrave(onPvp).join();
            // a grave waiting in this world's data
            Grave waiting = grave(steve, "Steve", HUB, false, BEFORE, here);
            // Kept only in this world's store, so it is counted in localGraves() rather than
            // graves().
            world.addGrave(waiting).join();
            // a stack given inside the grace is not forgotten
            clock.set(JUST_BEFORE);
            store.addGive(later, give(Items.f_42417_, 1), "Admin").join();

            // The reset happens at RESET, and forgetAll is given RESET as the time of the season
            // reset.
            clock.set(RESET);
            SeasonReset.Dropped d =
                    now(SeasonReset.forgetAll(server, store, gives, graves, RESET, true));
            // Expected counts: gives 2 (alex and steve, since later's give is in the grace
            // period), extras 6, graves 2 (standingHere and onPvp in the shared store),
            // localGraves 1 (waiting), and headstones 1 (the one at here).
            h.m_246336_(d.gives() == 2 && d.extras() == 6 && d.graves() == 2
                            && d.localGraves() == 1 && d.headstones() == 1 && d.complete(),
                    "everyone's went: " + d);
            h.m_246336_(store.gives(List.of(alex, steve)).join().isEmpty()
                            && store.gives(List.of(later)).join().size() == 1,
                    "every waiting stack from before the reset, not the one inside the grace");
            for (String kind : List.of("give_declined", "grave_notice", "grave_return")) {
                h.m_246336_(store.extraKeys(kind).join().isEmpty(),
                        kind + ": every player's gone");
            }
            h.m_246336_(store.extra("backpack", alex).join().isPresent(),
                    "an extra of another kind is kept");
            // Graves are turned into empty markers instead of being removed, so their ids stay
            // taken. This is why addGrave on an old copy returns false in the next check.
            h.m_246336_(store.graves(alex).join().stream().allMatch(Grave::empty)
                            && store.graves(steve).join().stream().allMatch(Grave::empty),
                    "every grave on every server is an empty marker, so no old copy brings it back");
            h.m_246336_(!store.addGrave(standingHere).join(),
                    "an old copy sent again finds its id taken");
            h.m_246336_(world.graves(steve).join().stream().allMatch(Grave::empty),
                    "the one in this world's data is a marker too");
            h.m_246336_(!standing(h, here, standingHere), "the headstone standing here is gone");

            // the snapshots are kept
            h.m_246336_(store.history(alex).join().size() == 1
                            && store.history(steve).join().size() == 1,
                    "every snapshot is kept, for /invsync restore");

            // forgetAll writes RESET into the gate even though withGate set it to 0, so the gate
            // now records this reset.
            h.m_246336_(PlayerReset.Gate.get(server).seasonAt() == RESET,
                    "this server's record of the season reset is in its world data");
            UUID stranger = UUID.randomUUID();
            // A player the stores have never seen is still judged against the gate: 10_000 is
            // forgotten, while 97_000 (inside the grace period) and 200_000 (after the reset) are
            // not.
            h.m_246336_(PlayerReset.forgotten(server, stranger, null, BEFORE)
                            && !PlayerReset.forgotten(server, stranger, null, JUST_BEFORE)
                            && !PlayerReset.forgotten(server, stranger, null, AFTER),
                    "the gate holds for every player: well before the reset, not inside the grace or after");

            // what comes after the reset is kept
            clock.set(AFTER);
            store.addGive(alex, give(Items.f_42415_, 1), "Admin").join();
            // a decline after the reset is not forgotten either, and neither is a grave made after it
            store.putExtra("give_declined", alex, at(AFTER)).join();
            Grave fresh = grave(alex, "Alex", HUB, false, AFTER, BlockPos.f_121853_);
            store.addGrave(fresh).join();
            // notices and hints made since
            store.putExtra("grave_notice", alex, one()).join();
            store.putExtra("grave_return", steve, one()).join();
            // so the same reset again forgets nothing
            SeasonReset.Dropped again =
                    now(SeasonReset.forgetAll(server, store, gives, graves, RESET, true));
            h.m_246336_(again.gives() == 0 && again.extras() == 0 && again.graves() == 0
                            && again.localGraves() == 0,
                    "the same reset again forgets nothing: " + again);
            // fresh is dated AFTER, so it has to stay a real grave and not become a marker.
            h.m_246336_(store.gives(List.of(alex)).join().size() == 1
                            && store.extra("give_declined", alex).join().isPresent()
                            && !store.grave(fresh.id()).join().orElseThrow().empty(),
                    "what came after the reset is kept");
            h.m_246336_(store.extra("grave_notice", alex).join().isPresent()
                            && store.extra("grave_return", steve).join().isPresent(),
                    "and the notices and hints made since, which carry no time: they go only the first time");
        });
    }

    /** Another server: the shared rows are not touched; its own headstones and graves are forgotten. */
    @GameTest(m_177046_ = EMPTY)
    public static void another_server_changes_no_shared_rows_but_takes_down_its_headstones_and_forgets_its_own(GameTestHelper h) {
        // Here this server is PVP and is not the origin (forgetAll gets false), so the gives,
        // extras and graves in the shared store must stay exactly as they are.
        withGate(h, server -> {
            AtomicLong clock = new AtomicLong(BEFORE);
            MemoryStore store = new MemoryStore(clock::get);
            SyncService pvp = new SyncService(server, store, PVP);
            GiveService gives = new GiveService(server, store, PVP, 5_000L);
            WorldGraveStore world = new WorldGraveStore();
            GraveService graves = new GraveService(server, world, () -> pvp, 2);
            // A mutable map, so the player can be put online later, before the arrival and
            // delivery checks.
            Map<UUID, ServerPlayer> online = new HashMap<>();
            graves.setLivePlayerLookup(online::get);

            UUID id = UUID.randomUUID();
            // the shared records: this server did not make them and must not remove them
            store.addGive(id, give(Items.f_42616_, 5), "Admin").join();
            store.putExtra("give_declined", id, at(BEFORE)).join();
            store.putExtra("grave_notice", id, one()).join();
            BlockPos here = h.m_177449_(new BlockPos(1, 2, 1));
            BlockPos there = h.m_177449_(new BlockPos(3, 2, 1));
            Grave standingHere = place(h, store, id, PVP, here);
            // An unplaced grave on the hub, in the shared store. It is queued for return below,
            // and it must be neither delivered nor recoverable after the reset.
            Grave queued = grave(id, "Alex", HUB, false, BEFORE, BlockPos.f_121853_);
            store.addGrave(queued).join();
            // an admin queues a return before the reset
            h.m_246336_(now(GraveActions.returnGrave(graves, id, "Alex",
                    queued.shortId(), "Mod")).ok(), "an admin queued a return before the reset");
            // This world's own old copy: the single grave that localGraves() has to count.
            Grave local = grave(id, "Alex", PVP, false, BEFORE, BlockPos.f_121853_);
            world.addGrave(local).join();
            // a death in the new season, placed in this world
            clock.set(AFTER);
            Grave afterGrave = grave(id, "Alex", PVP, true, AFTER, there);
            GraveService.placeBlock(h.m_177100_(), there, Direction.NORTH, afterGrave.id(), id,
                    "Alex", AFTER, AFTER, true);
            store.addGrave(afterGrave).join();

            // Expected: localGraves 1 (local) and headstones 1 (only the one at here). The
            // headstone at there is dated AFTER and stays; the three shared counts stay 0.
            SeasonReset.Dropped d =
                    now(SeasonReset.forgetAll(server, store, gives, graves, RESET, false));
            h.m_246336_(d.gives() == 0 && d.extras() == 0 && d.graves() == 0
                            && d.localGraves() == 1 && d.headstones() == 1 && d.complete(),
                    "only this server's own copies and headstones: " + d);
            // only the origin changes the shared rows
            h.m_246336_(store.gives(List.of(id)).join().size() == 1
                            && store.extra("give_declined", id).join().isPresent()
                            && store.extra("grave_notice", id).join().isPresent()
                            && store.graves(id).join().stream().noneMatch(Grave::empty),
                    "the database is the origin's to change: untouched here");
            h.m_246336_(!standing(h, here, standingHere) && standing(h, there, afterGrave),
                    "the old headstone here is gone; the new season's stays");
            h.m_246336_(world.graves(id).join().stream().allMatch(Grave::empty),
                    "this world's own copy is an empty marker");

            // the gate survives a save and a load
            PlayerReset.Gate.get(server).note(id, 5L);
            CompoundTag saved = PlayerReset.Gate.get(server).m_7176_(new CompoundTag());
            PlayerReset.Gate back = PlayerReset.Gate.load(saved);
            h.m_246336_(back.seasonAt() == RESET && back.resetAt(id) == 5L,
                    "the season reset and the players' resets survive a restart");
            // The player's own stamp is removed so that the arrival checks below depend only on
            // the season gate.
            PlayerReset.Gate.get(server).remove(id);

            // on arrival the old stack is not handed over, the new one is
            ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
            // The lookup now finds this player, so GraveService can reach the player when
            // delivering.
            online.put(id, p);
            // Dated AFTER, while the old give from BEFORE is still in the shared store because
            // this server did not remove it.
            store.addGive(id, give(Items.f_42415_, 1), "Admin").join();
            now(gives.arrived(p, true));
            h.m_246336_(p.m_150109_().m_18947_(Items.f_42616_) == 0
                            && p.m_150109_().m_18947_(Items.f_42415_) == 1,
                    "the old stack is not handed over, the new one is");

            // a Cancel left in the database from before the reset is read against the season
            store.putExtra("give_declined", id, at(BEFORE)).join();
            now(gives.arrived(p, false));
            h.m_246336_(store.extra("give_declined", id).join().isPresent()
                            && !gives.declined(id),
                    "the Cancel from before the reset left in the database counts as none");
            // a Cancel made after it still counts
            store.putExtra("give_declined", id, at(AFTER)).join();
            now(gives.arrived(p, false));
            h.m_246336_(gives.declined(id), "a Cancel made after it still counts");

            // the return queued before the reset is not delivered
            h.m_246336_(now(graves.deliverReturns(List.of(p), true)) == 0
                            && p.m_150109_().m_18947_(Items.f_42388_) == 0,
                    "nor the grave queued for return");

            // Listed at AFTER, the player has to see one grave: the headstone at there. The old
            // one at here must be missing, along with the notice that a grave could not be placed.
            String listed = text(now(GraveActions.list(graves, id, AFTER)));
            h.m_246336_(listed.contains("Your graves (1)")
                            && listed.contains(there.m_123341_() + " " + there.m_123342_() + " " + there.m_123343_())
                            && !listed.contains(here.m_123341_() + " " + here.m_123342_() + " " + here.m_123343_())
                            && !listed.contains("could not be placed"),
                    "/grave lists only the new season's grave: " + listed);
            // The test counts a non-null result from recover as the refusal of the old queued
            // grave.
            h.m_246336_(now(GraveActions.recover(graves, p, queued.shortId(), AFTER)) != null,
                    "/grave recover refuses an old one");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void with_the_sync_off_the_server_forgets_its_own_wherever_the_reset_was_typed(GameTestHelper h) {
        // With the sync off there is no shared store: forgetAll gets null and false. Even so, this
        // server's own gives, extras and graves are forgotten.
        withGate(h, server -> {
            AtomicLong clock = new AtomicLong(BEFORE);
            // no network: this server's own store
            MemoryStore own = new MemoryStore(clock::get);
            // GiveService gets no server id, and GraveService's supplier gives no sync service, so
            // both work only on this server's own data.
            GiveService gives = new GiveService(server, own, null, 5_000L);
            WorldGraveStore world = new WorldGraveStore();
            GraveService graves = new GraveService(server, world, () -> null, 2);
            graves.setLivePlayerLookup(Map.<UUID, ServerPlayer>of()::get);

            UUID alex = UUID.randomUUID();
            UUID steve = UUID.randomUUID();
            own.addGive(alex, give(Items.f_42616_, 5), "Admin").join();
            own.putExtra("give_declined", alex, at(BEFORE)).join();
            own.putExtra("give_declined", steve, at(AFTER)).join();
            BlockPos here = h.m_177449_(new BlockPos(1, 2, 1));
            Grave standingHere = grave(steve, "Steve", "", true, BEFORE, here);
            GraveService.placeBlock(h.m_177100_(), here, Direction.NORTH, standingHere.id(), steve,
                    "Steve", BEFORE, BEFORE, true);
            world.addGrave(standingHere).join();
            world.addGrave(grave(alex, "Alex", "", false, BEFORE, BlockPos.f_121853_)).join();

            // Expected: gives 1 (alex's, dated BEFORE) and extras 1 (alex's decline dated BEFORE;
            // steve's dated AFTER stays). localGraves is 2, both graves in this world, and graves
            // is 0 because nothing is shared.
            SeasonReset.Dropped d =
                    now(SeasonReset.forgetAll(server, null, gives, graves, RESET, false));
            // the rows went; with no network there are no shared graves
            h.m_246336_(d.gives() == 1 && d.extras() == 1 && d.localGraves() == 2
                            && d.graves() == 0 && d.complete(), "this server's own, though typed elsewhere: " + d);
            h.m_246336_(own.gives(List.of(alex)).join().isEmpty()
                            && own.extra("give_declined", alex).join().isEmpty()
                            && own.extra("give_declined", steve).join().isPresent(),
                    "the old stack and Cancel go, the new Cancel stays");
            h.m_246336_(world.graves(alex).join().stream().allMatch(Grave::empty)
                            && world.graves(steve).join().stream().allMatch(Grave::empty)
                            && !standing(h, here, standingHere),
                    "every grave in this world's data is a marker, its headstone gone");
        });
    }

    /**
     * An admin restore keeps the player's reset stamps, and they are already kept by the time a
     * listener of the restore event hears it.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void an_admin_restore_keeps_the_season_stamp_before_the_restore_event_is_heard(GameTestHelper h) {
        withGate(h, server -> {
            // The real clock is used, since this test only compares snapshot versions and never
            // dates against RESET.
            MemoryStore store = new MemoryStore(System::currentTimeMillis);
            SyncService hub = new SyncService(server, store, HUB);
            UUID id = UUID.randomUUID();
            ServerPlayer p = TestPlayers.mockServerPlayer(h, id);

            // the backup, stamped with an older season
            p.m_150109_().m_6836_(0, new ItemStack(Items.f_42410_, 3));
            CompoundTag old = new CompoundTag();
            old.m_128405_("bsp_core:SeasonReset", 2);
            p.getPersistentData().m_128365_("PlayerPersisted", old);
            long preReset = hub.save(p, SaveCause.LOGOUT).join().version();

            // the player now: emptied, with a newer stamp, a reset time and another mod's key
            p.m_150109_().m_6211_();
            CompoundTag persisted = new CompoundTag();
            persisted.m_128405_("bsp_core:SeasonReset", 3);
            persisted.m_128356_("bsp_core:ResetAt", 100_000L);
            persisted.m_128359_("othermod:Key", "kept");
            p.getPersistentData().m_128365_("PlayerPersisted", persisted);

            // a listener at the highest priority reads the player as the event is heard
            Integer[] seenSeason = {null};
            Long[] seenReset = {null};
            int[] seenApples = {-1};
            Consumer<InventoryRestoredEvent> listener = e -> {
                // The event bus is global, so only this player's event is recorded.
                if (e.getEntity().m_20148_().equals(id)) {
                    seenSeason[0] = SeasonReset.stamp(e.getEntity());
                    seenReset[0] = PlayerReset.stamp(e.getEntity());
                    seenApples[0] = e.getEntity().m_150109_().m_18947_(Items.f_42410_);
                }
            };
            // HIGHEST priority lets the listener run ahead of lower-priority listeners; false
            // means a cancelled event is not passed to it.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                    false, InventoryRestoredEvent.class, listener);
            List<String> rolled;
            try {
                rolled = AdminActions.restore(hub, server, p, preReset).join();
            } finally {
                MinecraftForge.EVENT_BUS.unregister(listener);
            }

            h.m_246336_(p.m_150109_().m_18947_(Items.f_42410_) == 3,
                    "the items from before the reset are back: " + rolled);
            // A value of 3 inside the listener shows the items were restored before the event was
            // posted, not after it.
            h.m_246336_(seenApples[0] == 3,
                    "the restore is applied before the event, so a wipe heard on it comes after the restore: "
                            + seenApples[0]);
            // The listener already sees 3 and 100_000 rather than the backup's 2, so the stamps
            // are settled before anything that hears the event acts on them.
            h.m_246336_(seenSeason[0] != null && seenSeason[0] == 3
                            && seenReset[0] != null && seenReset[0] == 100_000L,
                    "the event already sees both stamps kept, so BSP-Core does not wipe them again: "
                            + seenSeason[0] + ", " + seenReset[0]);

            Integer kept = SeasonReset.stamp(p);
            h.m_246336_(kept != null && kept == 3 && PlayerReset.stamp(p) == 100_000L,
                    "and they stay after it: " + kept);

            // a restore never lowers the stamp: the higher one wins
            p.getPersistentData().m_128469_("PlayerPersisted").m_128405_("bsp_core:SeasonReset", 5);
            long later = hub.save(p, SaveCause.ADMIN).join().version();
            p.getPersistentData().m_128469_("PlayerPersisted").m_128405_("bsp_core:SeasonReset", 4);
            AdminActions.restore(hub, server, p, later).join();
            h.m_246336_(SeasonReset.stamp(p) == 5,
                    "the higher one wins: " + SeasonReset.stamp(p));

            // a player who never went through a reset is left without one
            ServerPlayer fresh = TestPlayers.mockServerPlayer(h);
            h.m_246336_(SeasonReset.stamp(fresh) == null, "a player who never went through one has no stamp");
        });
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_season_reset_is_heard_through_an_event_class_found_by_name_and_only_when_it_says_so(GameTestHelper h) {
        // The gate starts at 0, so any value the posted events write to it can be seen.
        withGate(h, server -> {
            // registered by name
            h.m_246336_(SeasonReset.register(FakeSeasonEvent.class.getName())
                            && SeasonReset.registered(FakeSeasonEvent.class.getName()),
                    "registered by name");
            // Registering the event type without isSeasonReset() still succeeds; the missing
            // getter only matters when the event is handled.
            h.m_246336_(SeasonReset.register(FakeSeasonEvent.Older.class.getName()),
                    "an older event registered by name");

            // a version whose event has no isSeasonReset() at all: nothing resets
            MinecraftForge.EVENT_BUS.post(new FakeSeasonEvent.Older(server));
            h.m_246336_(PlayerReset.Gate.get(server).seasonAt() == 0L,
                    "an event without isSeasonReset() is not a season reset");

            // a season END and a FULL reset are not a season reset
            MinecraftForge.EVENT_BUS.post(new FakeSeasonEvent(server, false, true, 100_000L));
            h.m_246336_(PlayerReset.Gate.get(server).seasonAt() == 0L,
                    "nor one that answers false (a season's end or a full reset)");

            // a plain SEASON reset: the getters are read and the event's own time becomes the gate
            MinecraftForge.EVENT_BUS.post(new FakeSeasonEvent(server, true, false, 100_000L));
            h.m_246336_(PlayerReset.Gate.get(server).seasonAt() == 100_000L,
                    "a season reset: the getters were read and the event's own time recorded");

            // the reflection itself, against two shapes
            try {
                Object older = new FakeSeasonEvent.Older(server);
                h.m_246336_(!SeasonReset.flag(older, "isSeasonReset")
                                && !SeasonReset.flag(older, "isOrigin")
                                && SeasonReset.number(older, "getResetMs") == 0L,
                        "a missing getter counts as false, or 0");
                // BSP-Core's own event
                Object real = new SeasonEvent.Ended(server, 3, true, "Test");
                h.m_246336_(!SeasonReset.flag(real, "isSeasonReset")
                                && SeasonReset.number(real, "getResetMs") == 0L,
                        "BSP-Core's own event of a full reset");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }

            // the fallbacks: the event's own time, then BSP-Core's season start; the origin always has a time
            long start = SeasonReset.seasonStart(server);
            h.m_246336_(start == SeasonData.get(server).startMs, "BSP-Core's season start is read: " + start);
            h.m_246336_(SeasonReset.resetTime(server, 1234L, false) == 1234L, "the event's own time comes first");
            h.m_246336_(SeasonReset.resetTime(server, 0L, false) == start, "then BSP-Core's season start");
            h.m_246336_(SeasonReset.resetTime(server, 0L, true) > 0L, "the origin always has a time");

            // class not found, and not an event: nothing registered
            String missing = "com.tortavik.bsp_core.api.event.NoSuchSeasonEvent";
            h.m_246336_(!SeasonReset.register(missing) && !SeasonReset.registered(missing),
                    "class not found: nothing registered");
            // String exists but is not an event type, so it is refused as well.
            h.m_246336_(!SeasonReset.register(String.class.getName())
                            && !SeasonReset.registered(String.class.getName()),
                    "not an event: nothing registered");
        });
    }
}
