package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.VersionCheck;
import com.tortavik.bsp_inventorysync.grave.GraveMenu;
import com.tortavik.bsp_inventorysync.grave.GraveRegistry;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.grave.GraveSpot;
import com.tortavik.bsp_inventorysync.grave.WorldGraveStore;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for graves: taking from them when the store fails, placement, access rules and
 * recovery.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GraveAuditTests {

    private static final String EMPTY = "empty";
    private static final String HUB = "hub";

    /** Die on a solid floor with the given stacks as drops and return the grave made from them. */
    private static Grave die(GameTestHelper h, GraveService graves, ServerPlayer p,
                             int x, int z, ItemStack... stacks) {
        h.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(new BlockPos(x, 1, z));
        // The player stands in the middle of the block above the stone, so the grave has solid
        // ground below it.
        p.m_6027_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
        graves.recordLayout(p, h.m_177100_().m_269111_().m_268989_());
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : stacks) {
            drops.add(new ItemEntity(h.m_177100_(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    s.m_41777_()));
        }
        Grave g = graves.onDrops(p, h.m_177100_().m_269111_().m_268989_(), drops,
                System.currentTimeMillis());
        // onDrops returns null when no grave is made; every test that calls this needs one.
        h.m_246336_(g != null, "a grave");
        return g;
    }

    /** A purely local graves service, with no sync service behind it. */
    private static GraveService local(GameTestHelper h) {
        // The supplier returns null, so this service has no sync service behind it and works on
        // the world store alone.
        return new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> null, 2);
    }

    /**
     * A take whose write landed but whose answer is an error is still handed over.
     *
     * <p>A store that answers with an error may have applied the write before it failed; the
     * items then go to the player and are not left in the grave as well.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 300)
    public static void a_take_the_store_answers_with_an_error_after_it_landed_is_still_handed_over(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        java.util.concurrent.atomic.AtomicBoolean lateAnswer =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        SyncService sync = new SyncService(h.m_177100_().m_7654_(),
                GiveTests.hooked(memory, (m, args, real) -> {
                    // The late error fires only once: getAndSet clears the flag, so any later
                    // updateGrave call, such as a retry or a read back, goes through to the store
                    // as usual.
                    if (m.equals("updateGrave") && lateAnswer.getAndSet(false)) {
                        // The write lands on the store exactly as it should…
                        ((java.util.concurrent.CompletableFuture<?>) real.get()).join();
                        // …and the answer that follows is the database falling over.
                        return java.util.concurrent.CompletableFuture.failedFuture(
                                new java.sql.SQLException("test: the socket timed out"));
                    }
                    return null;
                }), HUB);
        // Graves go through this hooked sync service, so their database writes meet the late error
        // set up above.
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> sync, 2);

        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3, new ItemStack(Items.f_42415_, 7),
                new ItemStack(Items.f_42616_, 2));
        // A one-element array, because the steps below are lambdas and can only share the menu
        // through an effectively final local.
        final GraveMenu[] menu = new GraveMenu[1];
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(memory.graveCount() == 1, "in the database"))
                .m_177562_(() -> {
                    menu[0] = graves.access().open(p, g.id(), false, null, null).join();
                    h.m_246336_(menu[0] != null, "opened");
                    // Only one stack of this item was dropped, so the loop finds one slot; the
                    // first 45 slots are the ones searched for the grave's entries.
                    int slot = -1;
                    for (int i = 0; i < 45; i++) {
                        int e = menu[0].entryAt(i);
                        if (e >= 0 && menu[0].contents().entries().get(e).stack()
                                .m_150930_(Items.f_42415_)) {
                            slot = i;
                        }
                    }
                    // Set only now, just before the click, so that writes made while the grave was
                    // opened go through untouched and only the take's own write meets the late
                    // error.
                    lateAnswer.set(true);
                    menu[0].m_150399_(slot, 0, ClickType.PICKUP, p);
                })
                // Handed over, since the write was found in the store…
                .m_177552_(() -> h.m_246336_(p.m_150109_().m_18947_(Items.f_42415_) == 7,
                        "read back, found written, handed over"))
                // …and no longer in the stored grave.
                .m_177562_(() -> {
                    // Reads the stored copy straight from the memory store and adds up every entry
                    // of that item, so a remainder split across entries still counts.
                    int inGrave = com.tortavik.bsp_inventorysync.grave.GraveContents
                            .decode(memory.grave(g.id()).join().orElseThrow().data())
                            .entries().stream()
                            .filter(e -> e.stack().m_150930_(Items.f_42415_))
                            .mapToInt(e -> e.stack().m_41613_()).sum();
                    h.m_246336_(inGrave == 0, "and not left in the grave as well");
                })
                .m_177543_();
    }

    /**
     * An emptied grave stays as a marker.
     *
     * <p>The test empties the grave, then adds the old copy of it again and finds that its id is
     * taken and the grave stays empty.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void an_emptied_grave_stays_as_a_marker_and_an_old_copy_never_brings_it_back(GameTestHelper h) {
        GraveService graves = local(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3, new ItemStack(Items.f_42417_, 4));

        var m = graves.access().open(p, g.id(), false, null, null).join();
        m.m_150399_(53, 0, ClickType.PICKUP, p);
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42417_) == 4, "taken");
        // The old copy of the grave is sent again…
        h.m_246336_(!graves.local().addGrave(g).join(),
                "the old copy, sent again after a crash, finds its id taken");

        Grave remembered = graves.local().grave(g.id()).join().orElseThrow();
        // The record is still there after being emptied, marked empty rather than removed.
        h.m_246336_(remembered.empty(), "and the grave stays empty");
        h.m_246336_(graves.access().open(p, g.id(), false, null, null).join() == null,
                "an empty grave does not open");
        h.m_177412_();
    }

    /**
     * A new grave is written only together with the snapshot that records it, and is dropped
     * when that save fails.
     */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public static void a_new_grave_lands_only_with_a_snapshot_and_is_dropped_when_the_logout_save_fails(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        // Every saveWithGraves call fails, so the logout save that should carry the grave can
        // never land.
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), GiveTests.hooked(memory, (m, args, real) ->
                m.equals("saveWithGraves")
                        ? java.util.concurrent.CompletableFuture.failedFuture(
                                new java.sql.SQLException("test: the database is down"))
                        : null), HUB);
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> sync, 2);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3, new ItemStack(Items.f_42415_, 5));
        BlockPos at = new BlockPos(g.x(), g.y(), g.z());
        h.m_177425_()
                .m_177544_(2)
                .m_177562_(() -> {
                    // Not in the database yet: the grave waits on its snapshot.
                    h.m_246336_(memory.graveCount() == 0 && graves.unsent() == 1,
                            "not in the database without its snapshot");
                    sync.onLogout(p);
                })
                .m_177552_(() -> h.m_246336_(graves.unsent() == 0,
                        "the grave is dropped, not kept beside the items they get back"))
                .m_177562_(() -> {
                    h.m_246336_(memory.graveCount() == 0, "never written");
                    // Dropping the grave also takes away its block at the grave's recorded
                    // position.
                    h.m_246336_(h.m_177100_().m_8055_(at).m_60795_(), "its block went too");
                })
                .m_177543_();
    }

    /** Drops that something else cancelled give the held XP back as orbs. */
    @GameTest(m_177046_ = EMPTY)
    public static void drops_another_mod_cancelled_give_the_held_orbs_back(GameTestHelper h) {
        GraveService graves = local(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        h.m_177245_(new BlockPos(3, 0, 3), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(new BlockPos(3, 1, 3));
        p.m_6027_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
        graves.recordLayout(p, h.m_177100_().m_269111_().m_268989_());

        // Whatever size the orbs come in, their points must add up to the 30 held, and no grave is
        // left behind.
        h.m_246336_(graves.holdXp(p, 30), "held");
        graves.dropsCancelled(p);

        List<ExperienceOrb> orbs = h.m_177100_().m_45976_(ExperienceOrb.class,
                new AABB(abs).m_82400_(1.5));
        int points = orbs.stream().mapToInt(GraveTests::points).sum();
        orbs.forEach(o -> o.m_146870_());
        h.m_246336_(points == 30 && graves.local().size() == 0,
                "the 30 points dropped, no grave: " + points);
        h.m_177412_();
    }

    /** The screen's own picture slots can never be taken from or placed into. */
    @GameTest(m_177046_ = EMPTY)
    public static void the_screens_picture_slots_refuse_every_take_and_place(GameTestHelper h) {
        GraveService graves = local(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3, new ItemStack(Items.f_42413_, 3));
        GraveMenu m = graves.access().open(p, g.id(), false, null, null).join();

        // Slots 0 to 53 all belong to the grave's picture, and none may be taken from or placed
        // into; slot 54 is the first slot of the player's own inventory.
        for (int i = 0; i < 54; i++) {
            h.m_246336_(!m.m_38853_(i).m_8010_(p)
                            && !m.m_38853_(i).m_5857_(new ItemStack(Items.f_42329_))
                            && m.m_38853_(i).f_40219_ == i,
                    "slot " + i + " is a picture");
        }
        // The player's own inventory is not frozen into the screen.
        h.m_246336_(m.m_38853_(54).m_8010_(p), "the player's own inventory is not");
        p.m_6915_();
        h.m_177412_();
    }

    /** A grave never stands where the End is rebuilt. */
    @GameTest(m_177046_ = EMPTY)
    public static void graves_never_stand_where_the_end_is_rebuilt(GameTestHelper h) {
        var end = h.m_177100_().m_7654_().m_129880_(net.minecraft.world.level.Level.f_46430_);
        h.m_246336_(end != null, "the End");
        // The arrival platform…
        h.m_246336_(GraveSpot.endReserved(end, new BlockPos(100, 50, 0))
                && GraveSpot.endReserved(end, new BlockPos(102, 49, -2)), "the arrival platform");
        // …the podium, at any height…
        h.m_246336_(GraveSpot.endReserved(end, new BlockPos(0, 64, 0))
                && GraveSpot.endReserved(end, new BlockPos(3, 90, -3)), "the podium, at any height");
        // …and above a pillar.
        h.m_246336_(GraveSpot.endReserved(end, new BlockPos(-42, 90, -1)), "above a pillar");
        // The same x and z as the pillar check above, but at y 40: only the space above a pillar
        // is reserved, not below it.
        h.m_246336_(!GraveSpot.endReserved(end, new BlockPos(60, 60, 60))
                && !GraveSpot.endReserved(end, new BlockPos(-42, 40, -1)), "elsewhere is fine");
        // The same spot as the arrival platform is free in any level other than the End.
        h.m_246336_(!GraveSpot.endReserved(h.m_177100_(), new BlockPos(100, 50, 0)), "and only in the End");
        h.m_177412_();
    }

    /** A creative player does not break a grave. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_creative_player_never_breaks_a_grave_on_either_side(GameTestHelper h) {
        BlockPos abs = h.m_177449_(new BlockPos(2, 1, 2));
        h.m_177245_(new BlockPos(2, 0, 2), Blocks.f_50069_);
        // Random ids mean this grave is in no store; only the block itself stands.
        GraveService.placeBlock(h.m_177100_(), abs, Direction.NORTH, UUID.randomUUID(),
                UUID.randomUUID(), "Steve", 0L, 0L);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        p.m_143403_(GameType.CREATIVE);

        // A false answer means the break was refused; the block must still be a grave afterwards.
        boolean removed = h.m_177100_().m_8055_(abs).onDestroyedByPlayer(h.m_177100_(),
                abs, p, false, h.m_177100_().m_6425_(abs));
        h.m_246336_(!removed && h.m_177100_().m_8055_(abs).m_60713_(GraveRegistry.GRAVE.get()),
                "still standing");
        h.m_177412_();
    }

    /**
     * A client with the mod joins servers with the same version, without the mod, or vanilla;
     * a server accepts only the same version.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_client_with_the_mod_may_join_servers_without_it_and_servers_want_the_same_version(GameTestHelper h) {
        String absent = net.minecraftforge.network.NetworkRegistry.ABSENT.version();
        h.m_246336_(VersionCheck.clientAccepts(VersionCheck.version())
                        && VersionCheck.clientAccepts(absent)
                        && VersionCheck.clientAccepts(net.minecraftforge.network.NetworkRegistry.ACCEPTVANILLA),
                "a client joins a server with the same version, one without the mod, and a vanilla one");
        // The check expects the mod's own version not to be 0.0.1.
        h.m_246336_(!VersionCheck.clientAccepts("0.0.1"), "but not one with another version");
        // The server side is stricter than the client side: a client without the mod is refused.
        h.m_246336_(VersionCheck.serverAccepts(VersionCheck.version()) && !VersionCheck.serverAccepts(absent)
                        && !VersionCheck.serverAccepts("0.0.1"),
                "a server takes only the same version");
        h.m_177412_();
    }

    /** A networked grave block stays when this server cannot reach the database. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_networked_graves_block_survives_a_server_that_cannot_reach_the_database(GameTestHelper h) {
        GraveService graves = local(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        BlockPos abs = h.m_177449_(new BlockPos(2, 1, 2));
        h.m_177245_(new BlockPos(2, 0, 2), Blocks.f_50069_);
        GraveService.placeBlock(h.m_177100_(), abs, Direction.NORTH, UUID.randomUUID(),
                p.m_20148_(), "Steve", 0L, 0L, true);
        // The grave is not in the local store; opening it must not take it for an empty one.
        graves.access().openAt(p, h.m_177100_(), abs);
        h.m_246336_(h.m_177100_().m_8055_(abs).m_60713_(GraveRegistry.GRAVE.get()),
                "not taken for an empty grave");
        h.m_177412_();
    }

    /** A player whose data is still arriving neither opens a grave nor takes its XP. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_player_whose_data_is_arriving_opens_nothing_and_takes_no_xp(GameTestHelper h) {
        GraveService graves = local(h);
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), new MemoryStore(), HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = new Grave(UUID.randomUUID(), p.m_20148_(), "Steve", "",
                "minecraft:overworld", 0, 0, 0, false, 1L, 1L, 0L, 40, 1, 0L,
                new com.tortavik.bsp_inventorysync.grave.GraveContents(
                        List.of(new com.tortavik.bsp_inventorysync.grave.GraveContents.Entry("",
                                new ItemStack(Items.f_42413_))), new net.minecraft.nbt.CompoundTag()).encode());
        graves.local().addGrave(g).join();

        // After login the player's data is still arriving; the logout in finally ends that state
        // even when an assertion throws, so it does not carry over.
        sync.onLogin(p, System.currentTimeMillis());
        try {
            h.m_246336_(graves.access().open(p, g.id(), false, null, null).join() == null,
                    "refused while arriving");
            // The 40 XP given at creation must be untouched by the refused open.
            h.m_246336_(graves.local().grave(g.id()).join().orElseThrow().xp() == 40,
                    "the XP stays in the grave");
        } finally {
            sync.onLogout(p);
        }
        h.m_177412_();
    }

    /** A grave that will not read is refused whole, before anything is written over it. */
    @GameTest(m_177046_ = EMPTY)
    public static void an_unreadable_grave_is_refused_untouched(GameTestHelper h) {
        GraveService graves = local(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = new Grave(UUID.randomUUID(), p.m_20148_(), "Steve", "",
                "minecraft:overworld", 0, 0, 0, false, 1L, 1L, 0L, 25, 1, 0L,
                new byte[]{1, 2, 3});
        graves.local().addGrave(g).join();

        java.util.concurrent.CompletableFuture<GraveMenu> f = graves.access().open(p, g.id(), false, null, null);
        // The refusal comes back already completed, before any write is queued.
        h.m_246336_(f.isDone() && f.getNow(null) == null, "refused at once");
        Grave after = graves.local().grave(g.id()).join().orElseThrow();
        // A revision still at 0 shows nothing was written over the record, and the 25 XP was not
        // paid out.
        h.m_246336_(after.revision() == 0 && after.xp() == 25,
                "nothing written, the XP kept");
        h.m_177412_();
    }

    /**
     * A grave whose block is gone is recovered at once; while the block stands, recovery only
     * points the way to it.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_grave_whose_block_a_crash_lost_is_recovered_at_once(GameTestHelper h) {
        GraveService graves = local(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3, new ItemStack(Items.f_42415_, 2));

        // The block still stands: recovery only points the way.
        String early = com.tortavik.bsp_inventorysync.grave.GraveActions
                .recover(graves, p, g.shortId(), System.currentTimeMillis()).join();
        // While the block stands, recovery answers with a message that starts "Go to it" and hands
        // over nothing.
        h.m_246336_(early != null && early.startsWith("Go to it"), "with its block standing: go to it");

        // Now the block is gone…
        h.m_177100_().m_7731_(new BlockPos(g.x(), g.y(), g.z()),
                net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        String none = com.tortavik.bsp_inventorysync.grave.GraveActions
                .recover(graves, p, g.shortId(), System.currentTimeMillis()).join();
        // …and the grave's screen opens for the player right away.
        h.m_246336_(none == null && p.f_36096_ instanceof com.tortavik.bsp_inventorysync.grave.GraveMenu,
                "without it: recovered at once");
        p.m_6915_();
        h.m_177412_();
    }
}
