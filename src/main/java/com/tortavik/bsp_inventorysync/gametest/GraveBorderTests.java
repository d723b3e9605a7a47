/*
 * Game tests for where graves land near world borders: a death near or past an edge puts the grave
 * where a configured margin of whole blocks separates it from the nearest edge, and the vanilla
 * world border and the RegionGuard square are combined. Helpers put the vanilla east edge at a
 * chosen absolute x, run a death through a new GraveService, and write standing headstones
 * straight into a store. Tests then call moveFromBorders and check records, revisions and block
 * entities. Each test changes shared world state (the border, the RegionGuard override, the
 * margin, the move-answer hold, placed blocks) inside try and puts it back in finally, so the next
 * test starts from what it found.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.compat.RegionGuard;
import com.tortavik.bsp_inventorysync.grave.GraveBlockEntity;
import com.tortavik.bsp_inventorysync.grave.GraveBorder;
import com.tortavik.bsp_inventorysync.grave.GraveSpot;
import com.tortavik.bsp_inventorysync.storage.Grave;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Graves and the world border: Minecraft's border and Region Guard's count together, a
// grave keeps a margin of whole blocks to the nearer edge, and graves already too close
// are moved inside. Each test puts back what it changed.
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GraveBorderTests {
    /**
     * Structure template name given to the tests.
     */
    private static final String EMPTY = "empty";
    /**
     * One hour in milliseconds; standing headstones become public two of these after their 1,000
     * ms timestamp.
     */
    private static final long HOUR = 3_600_000L;

    // ---- helpers ------------------------------------------------------------------------

    private static com.tortavik.bsp_inventorysync.grave.GraveService service(GameTestHelper h) {
        // Each call builds a new service over the test level's server, with a fresh
        // WorldGraveStore and a sync supplier that yields null. Tests that rely on one service's
        // state, such as its local store, keep the returned object rather than calling this again.
        return new com.tortavik.bsp_inventorysync.grave.GraveService(h.m_177100_().m_7654_(),
            new com.tortavik.bsp_inventorysync.grave.WorldGraveStore(), () -> null, 2);
    }

    // A stone floor along X at this z, for blocks 0 to 7.
    private static void floorAlongX(GameTestHelper h, int z) {
        // Stone at y 0 makes y 1 above it a floor to stand on. Blocks 0 to 7 cover every position
        // up to an east edge at the test's x 8.
        for (int x = 0; x <= 7; x++) h.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
    }

    /**
     * The same floor run along z at the given x, used by the test of RegionGuard's north edge.
     */
    private static void floorAlongZ(GameTestHelper h, int x) {
        for (int z = 0; z <= 7; z++) h.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
    }

    /**
     * Sets up a death at an absolute block. The player stands at the block's centre, the layout is
     * recorded, and then one drop of two items goes to onDrops with timestamp 1,000. The Grave
     * returned may be null or unplaced, and callers assert on that.
     */
    private static Grave die(GameTestHelper h, ServerPlayer p, BlockPos abs) {
        p.m_6027_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
        var graves = service(h);
        graves.recordLayout(p, h.m_177100_().m_269111_().m_268989_());
        java.util.List<ItemEntity> drops = new ArrayList<>(List.of(
            new ItemEntity(h.m_177100_(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                new ItemStack(Items.f_42415_, 2))));
        // The same dimension value is passed here as to recordLayout just above.
        return graves.onDrops(p, h.m_177100_().m_269111_().m_268989_(), drops, 1_000L);
    }

    // Puts the east edge of Minecraft's border at absolute x maxX; returns what to put
    // back.
    private static double[] vanillaEastEdge(GameTestHelper h, double maxX) {
        // The edge is set by centring the border 500,000 blocks west of maxX with a size of
        // 1,000,000. The east edge is the centre plus half the size, so it lands exactly on maxX:
        // for maxX 1,008 the centre is -498,992 and the edge is -498,992 + 500,000 = 1,008.
        var wb = h.m_177100_().m_6857_();
        // Centre x, centre z and size, in the order restore reads them back.
        double[] before = { wb.m_6347_(), wb.m_6345_(), wb.m_61959_() };
        // The centre z is the test origin's z, which keeps the north and south edges 500,000
        // blocks away from the test.
        wb.m_61949_(maxX - 500_000.0, h.m_177449_(BlockPos.f_121853_).m_123343_());
        wb.m_61917_(1e6);
        return before;
    }

    private static void restore(GameTestHelper h, double[] before) {
        var wb = h.m_177100_().m_6857_();
        // The centre is put back before the size, both from the array saved by vanillaEastEdge.
        wb.m_61949_(before[0], before[1]);
        wb.m_61917_(before[2]);
    }

    /**
     * The grave's stored coordinates as a block position, used for comparing positions and looking
     * up blocks.
     */
    private static BlockPos at(Grave g) { return new BlockPos(g.x(), g.y(), g.z()); }

    // ---- facts --------------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_vanilla")
    public static void a_death_outside_or_near_minecrafts_border_puts_the_grave_five_blocks_inside(GameTestHelper h) {
        // The grave needs the stone row at z 3 to stand on.
        floorAlongX(h, 3);
        // The east edge at the test's x 8, in absolute coordinates.
        int edge = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        double[] before = vanillaEastEdge(h, edge);
        try {
            // A death 2 blocks from the edge: the grave goes to the nearest spot with 5
            // whole blocks between it and the edge.
            BlockPos near = h.m_177449_(new BlockPos(5, 1, 3));
            // With the edge at test x 8, block 5 has only blocks 6 and 7 between it and the edge.
            // The nearest block with 5 whole blocks is 2, which has blocks 3 to 7.
            Grave g = die(h, TestPlayers.mockServerPlayer(h), near);
            h.m_246336_(g != null && g.placed(), "a grave stands: " + g);
            h.m_246336_(at(g).equals(h.m_177449_(new BlockPos(2, 1, 3))),
                "a death 2 blocks from the edge: the grave at the nearest spot with 5 whole"
                    + " blocks to the edge: " + at(g) + ", edge x " + edge);
            // Outside the border entirely: a grave is still put in the world, inside.
            BlockPos outside = h.m_177449_(new BlockPos(12, 1, 3));
            Grave o = die(h, TestPlayers.mockServerPlayer(h), outside);
            h.m_246336_(o != null && o.placed(), "a death outside the border still gets a standing grave: " + o);
            // x + 1 <= edge - 5 means at least 5 blocks lie from x + 1 to edge - 1. For edge 1,008
            // that allows x up to 1,002. The z must stay the death's z.
            h.m_246336_(o.x() + 1 <= edge - 5 && o.z() == outside.m_123343_(),
                "inside, with 5 whole blocks to the edge: " + at(o) + ", edge x " + edge);

            // Block 3 has only blocks 4 to 7 between it and the edge, 4 whole blocks, so
            // GraveSpot.good rejects it even with floor under it. Block 0 has blocks 1 to 7.
            h.m_246336_(!GraveSpot.good(h.m_177100_(), h.m_177449_(new BlockPos(3, 1, 3)), java.util.Set.of()),
                "4 whole blocks from the edge is not a spot");
            h.m_246336_(GraveSpot.good(h.m_177100_(), h.m_177449_(new BlockPos(0, 1, 3)), java.util.Set.of()),
                "7 is");
        } finally {
            // Restoring in finally means the border is put back even when an assertion throws.
            restore(h, before);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_surface")
    public static void a_death_outside_underground_with_no_room_there_puts_the_grave_on_top_of_the_column_inside(GameTestHelper h) {
        var level = h.m_177100_();
        // The edge is again at the test's x 8, set by vanillaEastEdge below.
        int edge = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        // A column just inside the border...
        BlockPos column = h.m_177449_(new BlockPos(2, 0, 3));
        // The heightmap top of the column at test (2, 3). Putting stone at that height makes the
        // column one block taller.
        int top = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            column.m_123341_(), column.m_123343_());
        // ...with a stone block put on its top, put back afterwards.
        BlockPos stone = new BlockPos(column.m_123341_(), top, column.m_123343_());
        // The state that stone replaces, so finally can put it back.
        BlockState wasThere = level.m_8055_(stone);
        double[] before = vanillaEastEdge(h, edge);
        Grave g = null;
        try {
            level.m_7731_(stone, Blocks.f_50069_.m_49966_(), 3);
            // The death: underground and past the border, with no room there.
            BlockPos death = h.m_177449_(new BlockPos(12, -3, 3));
            g = die(h, TestPlayers.mockServerPlayer(h), death);
            h.m_246336_(g != null && g.placed(), "a standing grave: " + (g == null ? null : at(g)));
            // The height check accepts anything from two blocks below the old top upward, which
            // rules out a grave left down near the death's depth.
            h.m_246336_(g.y() > top - 3 && g.x() + 1 <= edge - 5,
                "it stands up at the top of the column inside, not in the rock: "
                    + at(g) + ", top " + top + ", edge x " + edge);
        } finally {
            // Remove the grave's block if it stands above the test's box.
            if (g != null && g.placed() && g.y() > h.m_177449_(new BlockPos(0, 4, 0)).m_123342_())
                level.m_7731_(at(g), Blocks.f_50016_.m_49966_(), 3);
            // The stone is restored after the grave's block is cleared and before the border is.
            level.m_7731_(stone, wasThere, 3);
            restore(h, before);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_region")
    public static void region_guards_border_counts_too_on_any_side(GameTestHelper h) {
        floorAlongZ(h, 3);
        // The absolute z of the test origin. It becomes RegionGuard's minimum z, so the north edge
        // sits on the test's z 0.
        int edge = h.m_177449_(BlockPos.f_121853_).m_123343_();
        // Region Guard's north edge at the test's z 0.
        RegionGuard.borderForTests(Level.f_46428_, new RegionGuard.Square(-30_000_000, 30_000_000, edge, 30_000_000));
        try {
            // Test z 1 has only block 0 between it and the edge. The nearest spot with 5 whole
            // blocks is z 5, which has blocks 0 to 4.
            Grave g = die(h, TestPlayers.mockServerPlayer(h), h.m_177449_(new BlockPos(3, 1, 1)));
            h.m_246336_(g != null && g.placed() && at(g).equals(h.m_177449_(new BlockPos(3, 1, 5))),
                "a death 1 block inside Region Guard's north edge: the grave 5 whole blocks in: "
                    + (g == null ? null : at(g)) + ", edge z " + edge);
        } finally {
            // Passing null resets the Overworld's RegionGuard test border set above.
            RegionGuard.borderForTests(Level.f_46428_, null);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_both")
    public static void with_both_borders_the_tighter_one_wins(GameTestHelper h) {
        floorAlongX(h, 3);
        int near = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        int far = h.m_177449_(new BlockPos(30, 0, 0)).m_123341_();
        // Against the vanilla edge at test x 30 alone, a death at x 6 would have 23 whole blocks
        // and need no move.
        double[] before = vanillaEastEdge(h, far);
        // Minecraft's edge at the test's x 30, Region Guard's at x 8: the nearer one
        // decides.
        RegionGuard.borderForTests(Level.f_46428_, new RegionGuard.Square(-30_000_000, near, -30_000_000, 30_000_000));
        try {
            // Against RegionGuard's edge at x 8, block 6 has one whole block, so the grave goes to
            // 2, which has blocks 3 to 7.
            Grave g = die(h, TestPlayers.mockServerPlayer(h), h.m_177449_(new BlockPos(6, 1, 3)));
            h.m_246336_(g != null && g.placed() && at(g).equals(h.m_177449_(new BlockPos(2, 1, 3))),
                "Region Guard's nearer edge decides: "
                    + (g == null ? null : at(g)));
        } finally {
            RegionGuard.borderForTests(Level.f_46428_, null);
            restore(h, before);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_margin")
    public static void the_margin_follows_the_config(GameTestHelper h) {
        floorAlongX(h, 3);
        int edge = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        double[] before = vanillaEastEdge(h, edge);
        // The current margin, kept so finally can put it back.
        int was = GraveBorder.margin();
        GraveBorder.setMargin(2);
        try {
            // Block 7 has no whole block before the edge. With margin 2 the nearest spot is 5,
            // which has blocks 6 and 7.
            Grave g = die(h, TestPlayers.mockServerPlayer(h), h.m_177449_(new BlockPos(7, 1, 3)));
            h.m_246336_(g != null && g.placed() && at(g).equals(h.m_177449_(new BlockPos(5, 1, 3))),
                "margin 2: 2 whole blocks to the edge: "
                    + (g == null ? null : at(g)));
        } finally {
            GraveBorder.setMargin(was);
            restore(h, before);
        }
        h.m_177412_();
    }

    // The arithmetic itself, edge by edge, against fixed block-space edges.
    @GameTest(m_177046_ = EMPTY)
    public static void the_border_arithmetic_counts_whole_blocks(GameTestHelper h) {
        int was = GraveBorder.margin();
        // The checks below assume margin 5, whatever the configured value is.
        GraveBorder.setMargin(5);
        try {
            // Square takes min x, max x, min z, max z. These edges do not depend on the test's
            // position.
            RegionGuard.Square b = new RegionGuard.Square(0, 100, -50.5, 50.5);
            // With the west edge at 0, block 5 has blocks 0 to 4 on its west side, 5 whole blocks,
            // while block 4 has only 4.
            h.m_246336_(GraveBorder.inside(b, new BlockPos(5, 0, 0))
                    && !GraveBorder.inside(b, new BlockPos(4, 0, 0)),
                "west: block 5 has blocks 0 to 4 between it and the edge");
            h.m_246336_(GraveBorder.inside(b, new BlockPos(94, 0, 0))
                    && !GraveBorder.inside(b, new BlockPos(95, 0, 0)),
                "east: block 94 has blocks 95 to 99");
            // An edge at -50.5 leaves -50 as the first whole block, so block -45 has -50 to -46 (5
            // blocks) and -46 has only 4.
            h.m_246336_(GraveBorder.inside(b, new BlockPos(50, 0, -45))
                    && !GraveBorder.inside(b, new BlockPos(50, 0, -46)),
                "a half-block edge rounds inwards");
            // x is clamped to 94 and z to -45, the outermost blocks with the margin on each axis,
            // and y is kept.
            h.m_246336_(GraveBorder.clampInside(b, new BlockPos(500, 70, -500))
                    .equals(new BlockPos(94, 70, -45)), "far outside: the nearest column inside, same height");
            BlockPos in = new BlockPos(20, 70, 0);
            // Reference equality: a position already inside must come back as the very same
            // object.
            h.m_246336_(GraveBorder.clampInside(b, in) == in, "already inside: unchanged");
            // A border narrower than twice the margin still counts its middle blocks as inside.
            RegionGuard.Square narrow = new RegionGuard.Square(0, 4, 0, 4);
            h.m_246336_(GraveBorder.inside(narrow, new BlockPos(1, 0, 2))
                    && GraveBorder.inside(narrow, new BlockPos(2, 0, 1)),
                "a border too narrow for the margin still has its middle blocks");
        } finally {
            // The margin is restored even if an assertion failed.
            GraveBorder.setMargin(was);
        }
        h.m_177412_();
    }

    // ---- moves --------------------------------------------------------------------------

    // A grave with a standing headstone, written straight to the given store.
    private static Grave standing(GameTestHelper h,
                                  com.tortavik.bsp_inventorysync.grave.GraveService graves,
                                  BlockPos abs, UUID owner) {
        // Writes to the service's local store with an empty server id.
        return standing(h, h.m_177100_(), graves.local(), "", abs, owner);
    }

    private static Grave standing(GameTestHelper h,
                                  net.minecraft.server.level.ServerLevel level,
                                  com.tortavik.bsp_inventorysync.storage.GraveStore store,
                                  String serverId, BlockPos abs, UUID owner) {
        // One fresh id ties the headstone block to the stored record.
        UUID id = UUID.randomUUID();
        // Places the headstone facing east, with times 1,000 and public at 1,000 plus two hours, a
        // true flag and a profile for the owner. The assertion fails the test if the block was not
        // placed.
        h.m_246336_(com.tortavik.bsp_inventorysync.grave.GraveService.placeBlock(level, abs,
            net.minecraft.core.Direction.EAST, id, owner, "Steve", 1_000L, 1_000L + 2 * HOUR, true,
            new com.mojang.authlib.GameProfile(owner, "Steve")), "the old headstone stands");
        // Matches the block: the same id, owner, level and position, marked placed, with contents
        // of one "inv:0" entry of three items, encoded.
        Grave g = new Grave(id, owner, "Steve", serverId, level.m_46472_().m_135782_().toString(),
            abs.m_123341_(), abs.m_123342_(), abs.m_123343_(), true, 1_000L, 1_000L,
            0L, 0, 1, 0L, new com.tortavik.bsp_inventorysync.grave.GraveContents(
                List.of(new com.tortavik.bsp_inventorysync.grave.GraveContents.Entry(
                    "inv:0", new ItemStack(Items.f_42415_, 3))), new net.minecraft.nbt.CompoundTag()).encode());
        // join waits until the record is stored, so a moveFromBorders run right after sees it.
        store.addGrave(g).join();
        return g;
    }

    // Runs the held move answers until the future completes, at most 100 rounds.
    private static <T> T drive(GameTestHelper h, java.util.List<Runnable> held,
                               CompletableFuture<T> f) {
        // Each round copies the held answers and removes them from the list before running them.
        // Answers queued while they run are left for the next round, and the list's copy-on-write
        // type lets them be added during the run.
        for (int i = 0; i < 100 && !f.isDone(); i++) {
            java.util.List<Runnable> now = new ArrayList<>(held);
            held.removeAll(now);
            now.forEach(Runnable::run);
        }
        // After 100 rounds without completion this assertion fails the test, so join never waits
        // on an unfinished move.
        h.m_246336_(f.isDone(), "the moves finished");
        return f.join();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_move")
    public static void graves_already_too_close_to_the_border_are_moved_inside_at_the_start(GameTestHelper h) {
        floorAlongX(h, 3);
        int edge = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        double[] before = vanillaEastEdge(h, edge);
        try {
            var graves = service(h);
            UUID owner = UUID.randomUUID();
            // 1 whole block from the edge: moved to the nearest spot with 5.
            BlockPos oldAt = h.m_177449_(new BlockPos(6, 1, 3));
            // 7 whole blocks from the edge: left alone.
            BlockPos fineAt = h.m_177449_(new BlockPos(0, 1, 3));
            Grave close = standing(h, graves, oldAt, owner);
            Grave fine = standing(h, graves, fineAt, owner);

            // moveFromBorders reports how many graves it moved. Only the grave at block 6 lacks
            // the margin.
            int moved = graves.moveFromBorders().join();
            h.m_246336_(moved == 1, "one grave moved: " + moved);
            // Read again from the store, since the record written by the move replaces the one
            // returned by standing.
            Grave after = graves.local().grave(close.id()).join().orElseThrow();
            BlockPos newAt = h.m_177449_(new BlockPos(2, 1, 3));
            // A revision exactly one higher shows the move wrote the record once.
            h.m_246336_(after.placed() && at(after).equals(newAt)
                    && after.revision() == close.revision() + 1,
                "the close one now stands 5 whole blocks inside, written at its revision: " + after);
            // The old position must be air with no grave block entity left behind.
            h.m_246336_(!(h.m_177100_().m_7702_(oldAt) instanceof GraveBlockEntity)
                    && h.m_177100_().m_8055_(oldAt).m_60795_(), "its old headstone is gone");
            // The new headstone carries the grave's id and the public time 1,000 plus two hours
            // that standing gave it.
            h.m_246336_(h.m_177100_().m_7702_(newAt) instanceof GraveBlockEntity be
                    && close.id().equals(be.graveId()) && be.publicAt() == 1_000L + 2 * HOUR,
                "a headstone for it at the new spot, keeping when it becomes public");
            h.m_246336_(h.m_177100_().m_8055_(newAt).m_61143_(
                    com.tortavik.bsp_inventorysync.grave.GraveBlock.FACING)
                == net.minecraft.core.Direction.EAST, "and the way it faced");
            h.m_246336_(h.m_177100_().m_7702_(newAt) instanceof GraveBlockEntity be2
                    && be2.networked() && be2.profile() != null
                    && "Steve".equals(be2.profile().getName()), "and its network flag and head");

            Grave untouched = graves.local().grave(fine.id()).join().orElseThrow();
            // Same revision, same position and its block entity still in place: the grave with 7
            // whole blocks was never written.
            h.m_246336_(untouched.revision() == fine.revision() && at(untouched).equals(fineAt)
                    && h.m_177100_().m_7702_(fineAt) instanceof GraveBlockEntity fb
                    && fine.id().equals(fb.graveId()), "the one far enough in is left alone");

            // After the move every grave has the margin, so a repeat run reports 0.
            h.m_246336_(graves.moveFromBorders().join() == 0, "a second run moves nothing");
        } finally {
            restore(h, before);
        }
        h.m_177412_();
    }

    // Two graves moved toward the same spot while their answers wait: each ends up at a
    // spot of its own.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_late")
    public static void two_graves_moved_toward_the_same_spot_never_share_it(GameTestHelper h) {
        floorAlongX(h, 3);
        int edge = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        double[] before = vanillaEastEdge(h, edge);
        // A copy-on-write list, because held answers are added to it while drive is iterating over
        // it.
        java.util.List<Runnable> held = new java.util.concurrent.CopyOnWriteArrayList<>();
        try {
            var graves = service(h);
            UUID owner = UUID.randomUUID();
            Grave a = standing(h, graves, h.m_177449_(new BlockPos(6, 1, 3)), owner);
            // Block 6 has one whole block and block 7 has none, so the nearest good spot for both
            // is block 2.
            Grave b = standing(h, graves, h.m_177449_(new BlockPos(7, 1, 3)), owner);

            // The hold is installed only after both headstones stand, so only the move's answers
            // are queued.
            com.tortavik.bsp_inventorysync.grave.GraveService.holdMoveAnswersForTests(held);
            int moved = drive(h, held, graves.moveFromBorders());
            Grave a2 = graves.local().grave(a.id()).join().orElseThrow();
            Grave b2 = graves.local().grave(b.id()).join().orElseThrow();
            h.m_246336_(moved == 2 && a2.placed() && b2.placed(),
                "both moved and standing: " + a2 + " / " + b2);
            // Distinct positions, and headstones that each hold their own grave id, show neither
            // move overwrote the other.
            h.m_246336_(!at(a2).equals(at(b2)), "never at the same spot: " + at(a2) + " and " + at(b2));
            for (Grave g : List.of(a2, b2))
                h.m_246336_(h.m_177100_().m_7702_(at(g)) instanceof GraveBlockEntity be
                        && g.id().equals(be.graveId()), "each headstone holds its own grave: " + at(g));
        } finally {
            // Clearing the hold in finally keeps later tests from having their move answers
            // queued.
            com.tortavik.bsp_inventorysync.grave.GraveService.holdMoveAnswersForTests(null);
            restore(h, before);
        }
        h.m_177412_();
    }

    // A death takes the spot while the move's answer waits: the death's headstone is never
    // overwritten, and the moved grave is kept without a block.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_late_death")
    public static void a_death_taking_the_spot_while_a_move_waits_is_never_overwritten(GameTestHelper h) {
        floorAlongX(h, 3);
        int edge = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        double[] before = vanillaEastEdge(h, edge);
        java.util.List<Runnable> held = new java.util.concurrent.CopyOnWriteArrayList<>();
        try {
            var graves = service(h);
            BlockPos oldAt = h.m_177449_(new BlockPos(6, 1, 3));
            BlockPos spot = h.m_177449_(new BlockPos(2, 1, 3));
            // Block 6 has only block 7 before the edge, so the move heads for spot 2.
            Grave a = standing(h, graves, oldAt, UUID.randomUUID());

            com.tortavik.bsp_inventorysync.grave.GraveService.holdMoveAnswersForTests(held);
            // The move starts, but its answers wait in held until drive runs them.
            CompletableFuture<Integer> moving = graves.moveFromBorders();
            // The death's grave takes the spot the waiting move is heading for.
            Grave d = die(h, TestPlayers.mockServerPlayer(h), spot);
            h.m_246336_(d != null && d.placed() && at(d).equals(spot),
                "the death's grave stands at the spot: " + (d == null ? null : at(d)));
            // Releases the move's answers only after the death has taken the spot.
            drive(h, held, moving);
            h.m_246336_(h.m_177100_().m_7702_(spot) instanceof GraveBlockEntity be
                    && d.id().equals(be.graveId()), "the death's headstone is untouched");
            Grave a2 = graves.local().grave(a.id()).join().orElseThrow();
            // The moved record stays but is not placed, because its target spot is now taken.
            h.m_246336_(!a2.placed(), "the moved grave is kept without a block, recoverable with /grave at once: " + a2);
            h.m_246336_(!(h.m_177100_().m_7702_(oldAt) instanceof GraveBlockEntity),
                "its old headstone at the edge is gone");
        } finally {
            com.tortavik.bsp_inventorysync.grave.GraveService.holdMoveAnswersForTests(null);
            restore(h, before);
        }
        h.m_177412_();
    }

    // On a synced server the graves in the database move as well as the ones waiting in
    // the world's own store, and the owner gets one notice naming every new place.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_net")
    public static void on_a_synced_server_waiting_graves_move_too_and_the_owner_gets_one_notice(GameTestHelper h) {
        floorAlongX(h, 3);
        int edge = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        double[] before = vanillaEastEdge(h, edge);
        try {
            // A MemoryStore behind a SyncService with server id "hub" serves as the database that
            // graves a and b are written to.
            var memory = new com.tortavik.bsp_inventorysync.storage.MemoryStore();
            var sync = new com.tortavik.bsp_inventorysync.sync.SyncService(
                h.m_177100_().m_7654_(), memory, "hub");
            var graves = new com.tortavik.bsp_inventorysync.grave.GraveService(
                h.m_177100_().m_7654_(), new com.tortavik.bsp_inventorysync.grave.WorldGraveStore(),
                () -> sync, 2);
            // The lookup returns null for every id, so no owner is found online.
            graves.setLivePlayerLookup(id -> null); // nobody is online
            UUID owner = UUID.randomUUID();
            // Two graves in the database...
            Grave a = standing(h, h.m_177100_(), memory, "hub", h.m_177449_(new BlockPos(6, 1, 3)), owner);
            Grave b = standing(h, h.m_177100_(), memory, "hub", h.m_177449_(new BlockPos(7, 1, 3)), owner);
            // ...and one waiting in the world's own store.
            Grave c = standing(h, h.m_177100_(), graves.local(), "hub",
                h.m_177449_(new BlockPos(5, 1, 3)), owner);

            int moved = graves.moveFromBorders().join();
            h.m_246336_(moved == 3, "all three moved: " + moved);
            Grave c2 = graves.local().grave(c.id()).join().orElseThrow();
            h.m_246336_(c2.placed() && c2.x() + 1 <= edge - 5, "the waiting one too, in the world's data: " + c2);
            for (Grave g : List.of(a, b)) {
                Grave now = memory.grave(g.id()).join().orElseThrow();
                h.m_246336_(now.placed() && now.x() + 1 <= edge - 5, "in the database at its new place: " + now);
            }

            // One notice however many graves moved, naming every new place it is about.
            String notice = memory.extra("grave_notice", owner).join()
                .map(bytes -> new String(bytes, java.nio.charset.StandardCharsets.UTF_8)).orElse("");
            // Counts non-blank lines, one for each moved grave, and checks that c2's position
            // appears as "x y z".
            long lines = notice.lines().filter(l -> !l.isBlank()).count();
            h.m_246336_(lines == 3 && notice.contains(at(c2).m_123341_() + " "
                    + at(c2).m_123342_() + " " + at(c2).m_123343_()), "one notice naming all three: " + notice);
        } finally {
            restore(h, before);
        }
        h.m_177412_();
    }

    // A border that is shrinking counts at the size it is shrinking to.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_lerp")
    public static void a_shrinking_border_counts_at_the_size_it_shrinks_to(GameTestHelper h) {
        floorAlongX(h, 3);
        int edge = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        var wb = h.m_177100_().m_6857_();
        // Saved by hand because this test sets the border without vanillaEastEdge.
        double[] before = { wb.m_6347_(), wb.m_6345_(), wb.m_61959_() };
        try {
            // Shrinking from 3,000,000 to 1,000,000 wide over ten minutes; at the final
            // size the east edge is at the test's x 8.
            wb.m_61949_(edge - 500_000, h.m_177449_(BlockPos.f_121853_).m_123343_());
            // Shrinks from 3,000,000 to 1,000,000 over 600,000 ms. The current size puts the east
            // edge about 1,000,000 blocks past test x 8, where block 5 would need no move, so a
            // grave at block 2 shows the target size is the one counted.
            wb.m_61919_(3_000_000, 1_000_000, 600_000L);
            Grave g = die(h, TestPlayers.mockServerPlayer(h), h.m_177449_(new BlockPos(5, 1, 3)));
            h.m_246336_(g != null && g.placed() && at(g).equals(h.m_177449_(new BlockPos(2, 1, 3))),
                "kept inside the border it is shrinking to: "
                    + (g == null ? null : at(g)));
        } finally {
            restore(h, before);
        }
        h.m_177412_();
    }

    // When Minecraft's border and Region Guard's do not overlap, Region Guard's alone
    // counts.
    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_overlap")
    public static void borders_that_do_not_overlap_go_by_region_guards(GameTestHelper h) {
        int edge = h.m_177449_(new BlockPos(8, 0, 0)).m_123341_();
        double[] before = vanillaEastEdge(h, edge);
        // RegionGuard spans edge + 100 to edge + 200, entirely east of the vanilla edge at edge,
        // so the two share no block.
        RegionGuard.borderForTests(Level.f_46428_,
            new RegionGuard.Square(edge + 100, edge + 200, -30_000_000, 30_000_000));
        try {
            // The expected result is RegionGuard's square exactly.
            RegionGuard.Square b = com.tortavik.bsp_inventorysync.grave.GraveBorder.of(h.m_177100_());
            h.m_246336_(b.minX() == edge + 100 && b.maxX() == edge + 200,
                "Region Guard's border alone: " + b);
        } finally {
            RegionGuard.borderForTests(Level.f_46428_, null);
            restore(h, before);
        }
        h.m_177412_();
    }

    // Keeps the first state seen at pos, so it can be put back afterwards.
    private static void remember(net.minecraft.server.level.ServerLevel level,
                                 Map<BlockPos, BlockState> was, BlockPos pos) {
        // putIfAbsent keeps the first state, so a later call for a position already changed by the
        // test does not replace the original.
        was.putIfAbsent(pos.m_7949_(), level.m_8055_(pos));
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_nether")
    public static void in_the_nether_a_grave_never_goes_up_onto_the_roof(GameTestHelper h) {
        var level = h.m_177100_();
        // The Nether level from the same server. Positions in this test are absolute Nether
        // coordinates, not relative to the test box.
        var nether = level.m_7654_().m_129880_(Level.f_46429_);
        h.m_246336_(nether != null, "the test server has a Nether");

        Map<BlockPos, BlockState> was = new LinkedHashMap<>();
        // Region Guard's east edge at x 8 in the Nether, the death past it, and the land
        // inside at that height filled with netherrack.
        RegionGuard.borderForTests(Level.f_46429_, new RegionGuard.Square(-30_000_000, 8, -30_000_000, 30_000_000));
        try {
            // Fills x 0 to 4, y 62 to 66, z -2 to 2 with netherrack, so there is no room inside
            // the edge at the death's height. Each position is remembered before it is
            // overwritten.
            for (int x = 0; x <= 4; x++)
                for (int y = 62; y <= 66; y++)
                    for (int z = -2; z <= 2; z++) {
                        BlockPos p = new BlockPos(x, y, z);
                        remember(nether, was, p);
                        nether.m_7731_(p, Blocks.f_50134_.m_49966_(), 3);
                    }
            ServerPlayer p = TestPlayers.mockServerPlayer(h, UUID.randomUUID(), nether);
            // Death at x 12.5, past RegionGuard's edge at 8.
            p.m_6027_(12.5, 64, 0.5);
            var graves = service(h);
            graves.recordLayout(p, nether.m_269111_().m_268989_());
            java.util.List<ItemEntity> drops = new ArrayList<>(List.of(
                new ItemEntity(nether, 12.5, 64, 0.5, new ItemStack(Items.f_42415_, 2))));
            Grave g = graves.onDrops(p, nether.m_269111_().m_268989_(), drops, 1_000L);
            // With no room inside, the grave is kept without a block rather than put on
            // the roof.
            h.m_246336_(g != null && !g.placed(),
                "no room inside at that height and no top step in the Nether: kept without a block,"
                    + " not on the roof: " + (g == null ? null : at(g) + " placed " + g.placed()));

            // A standing grave too close to the edge is not moved onto the roof either.
            BlockPos oldAt = new BlockPos(6, 64, 0);
            // Remembered before standing places a headstone there, so the original state comes
            // back.
            remember(nether, was, oldAt);
            Grave s = standing(h, nether, graves.local(), "", oldAt, UUID.randomUUID());
            // The grave counts as dealt with even though it ends up without a block.
            h.m_246336_(graves.moveFromBorders().join() == 1, "it is dealt with");
            Grave s2 = graves.local().grave(s.id()).join().orElseThrow();
            h.m_246336_(!s2.placed()
                    && !(nether.m_7702_(oldAt) instanceof GraveBlockEntity),
                "kept without a block, its headstone gone: " + s2);
        } finally {
            RegionGuard.borderForTests(Level.f_46429_, null);
            // Every remembered position gets its original state back, in the order it was first
            // recorded.
            was.forEach((pos, state) -> nether.m_7731_(pos, state, 3));
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "gb1_far")
    public static void a_death_far_past_the_border_still_gets_a_standing_grave(GameTestHelper h) {
        // The absolute origin of the test box.
        BlockPos box = h.m_177449_(BlockPos.f_121853_);
        // Region Guard's east edge 3000 blocks from the test, where the land is not
        // loaded yet; the death 10 blocks past it.
        int edge = box.m_123341_() + 3000;
        RegionGuard.borderForTests(Level.f_46428_,
            new RegionGuard.Square(-30_000_000, edge, -30_000_000, 30_000_000));
        var level = h.m_177100_();
        Map<BlockPos, BlockState> was = new LinkedHashMap<>();
        // Ten blocks past the edge, one above the box origin, and at the box's z plus 3.
        BlockPos death = new BlockPos(edge + 10, box.m_123342_() + 1, box.m_123343_() + 3);
        // Column edge - 6 has blocks edge - 5 to edge - 1 before the edge, exactly 5, so it is the
        // first allowed x.
        BlockPos column = new BlockPos(edge - 6, death.m_123342_(), death.m_123343_());
        Grave g = null;
        try {
            // Checks the precondition that the search has land to load.
            h.m_246336_(!level.m_46805_(column), "the land at " + column + " is not loaded yet");
            // First without any preparation: a grave all the same, and the search loads
            // the land.
            Grave first = die(h, TestPlayers.mockServerPlayer(h), death);
            h.m_246336_(first != null && level.m_46805_(column),
                "a grave all the same, and the search loaded the land: " + first);
            // Either unplaced, or inside with the margin.
            h.m_246336_(!first.placed() || first.x() + 1 <= edge - 5,
                "never outside the border: " + at(first) + ", edge x " + edge);
            // Then remove the first grave's block and build a stone floor with air above
            // it just inside the edge, around the death's z.
            if (first.placed()) level.m_7731_(at(first), Blocks.f_50016_.m_49966_(), 3);
            // Stone at one below the death's height, with air from that height up two more, for x
            // from edge - 10 to edge - 6 and z within 3 of the death.
            for (int x = edge - 10; x <= edge - 6; x++)
                for (int z = death.m_123343_() - 3; z <= death.m_123343_() + 3; z++)
                    for (int y = death.m_123342_() - 1; y <= death.m_123342_() + 2; y++) {
                        BlockPos p = new BlockPos(x, y, z);
                        remember(level, was, p);
                        level.m_7731_(p, y < death.m_123342_() ? Blocks.f_50069_.m_49966_()
                            : Blocks.f_50016_.m_49966_(), 3);
                    }

            g = die(h, TestPlayers.mockServerPlayer(h), death);
            h.m_246336_(g != null && g.placed(), "a standing grave: " + (g == null ? null : at(g)));
            // x from edge - 8 to edge - 6 and z within 2 of the death: close columns on the new
            // floor.
            h.m_246336_(g.x() + 1 <= edge - 5 && g.x() >= edge - 6 - 2
                    && Math.abs(g.z() - death.m_123343_()) <= 2,
                "at the nearest columns inside: " + at(g) + ", edge x " + edge);
        } finally {
            RegionGuard.borderForTests(Level.f_46428_, null);
            // The grave's block, unless it stands on a remembered position.
            if (g != null && g.placed() && !was.containsKey(at(g)))
                level.m_7731_(at(g), Blocks.f_50016_.m_49966_(), 3);
            was.forEach((pos, state) -> level.m_7731_(pos, state, 3));
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = "gb1_restart")
    public static void the_graves_start_reads_the_margin_and_moves_graves_too_close(GameTestHelper h) {
        // The End level, where this test works in absolute coordinates.
        var end = h.m_177100_().m_7654_().m_129880_(Level.f_46430_);
        h.m_246336_(end != null && com.tortavik.bsp_inventorysync.grave.GraveService.active() != null,
            "the test server has the End and graves on");
        // The grave store of the server's world, the one the active service's restart reads from.
        var world = com.tortavik.bsp_inventorysync.grave.WorldGraveStore.get(h.m_177100_().m_7654_());

        Map<BlockPos, BlockState> was = new LinkedHashMap<>();
        // End coordinates: a floor at z 300 up to x 299, and Region Guard's east edge at
        // x 300.
        RegionGuard.borderForTests(Level.f_46430_, new RegionGuard.Square(-30_000_000, 300, -30_000_000, 30_000_000));
        int margin = GraveBorder.margin();
        Grave g = null;
        try {
            // A floor block at y 63 for x 285 to 299 on z 300. Both the floor and the position
            // above it are remembered, so a grave placed at y 64 gets put back too.
            for (int x = 285; x <= 299; x++) {
                BlockPos floor = new BlockPos(x, 63, 300);
                remember(end, was, floor);
                remember(end, was, floor.m_7494_());
                end.m_7731_(floor, Blocks.f_50080_.m_49966_(), 3);
            }
            // Block 297 has blocks 298 and 299 before the edge, 2 whole blocks.
            BlockPos oldAt = new BlockPos(297, 64, 300);
            g = standing(h, end, world, com.tortavik.bsp_inventorysync.grave.GraveService.active().serverIdNow(),
                oldAt, UUID.randomUUID());

            // A stale margin: the restart reads the configured one.
            GraveBorder.setMargin(1);
            // The restart must set the margin to the configured 5, and move the grave during the
            // same start.
            com.tortavik.bsp_inventorysync.grave.GraveService.restart(h.m_177100_().m_7654_());
            h.m_246336_(GraveBorder.margin() == 5, "the start read the margin from the config: " + GraveBorder.margin());

            Grave after = world.grave(g.id()).join().orElseThrow();
            // With margin 5 the nearest spot is 294, which has blocks 295 to 299.
            h.m_246336_(after.placed() && at(after).equals(new BlockPos(294, 64, 300)),
                "the start moved it 5 whole blocks in: " + after);
            h.m_246336_(end.m_7702_(at(after)) instanceof GraveBlockEntity be
                    && g.id().equals(be.graveId()), "its headstone there");
            // Already recorded with the positions above the floor, so putIfAbsent keeps the
            // original state.
            remember(end, was, at(after));
        } finally {
            GraveBorder.setMargin(margin);
            RegionGuard.borderForTests(Level.f_46430_, null);
            if (g != null)
                world.grave(g.id()).join().ifPresent(stored -> world.deleteGrave(stored.id(), stored.revision()).join());
            // Blocks are restored last, after the grave record is deleted.
            was.forEach((pos, state) -> end.m_7731_(pos, state, 3));
        }
        h.m_177412_();
    }
}
