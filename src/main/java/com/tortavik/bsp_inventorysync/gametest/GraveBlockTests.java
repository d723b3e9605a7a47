/*
 * GameTests that drive the grave headstone through the mod's own classes: a death handled by
 * GraveService, direct placement with GraveService.placeBlock, GraveKind's choice of stone by
 * dimension and height, GraveBlockEntity's client and save tags, GraveText's floating lines, and
 * VersionCheck against the loaded mod. Each test builds its own objects, runs its checks in order,
 * and calls m_177412_ after the last one. Times are fixed millisecond values, so each expected
 * result can be worked out by hand. The exception is the clock test, which reads the wall clock
 * and allows a tolerance.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.VersionCheck;
import com.tortavik.bsp_inventorysync.grave.GraveBlock;
import com.tortavik.bsp_inventorysync.grave.GraveBlockEntity;
import com.tortavik.bsp_inventorysync.grave.GraveKind;
import com.tortavik.bsp_inventorysync.grave.GraveRegistry;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.grave.GraveText;
import com.tortavik.bsp_inventorysync.grave.WorldGraveStore;
import com.tortavik.bsp_inventorysync.storage.Grave;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** GameTests for the grave headstone: facing the player and naming the grave; the stone for
 *  the place; nothing broken, blown up, pushed or washed away; the owner and the times on the
 *  client and never the contents; the floating text; and the mod version the channel requires. */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GraveBlockTests {

    /**
     * Structure template name shared by every test in this class, so each starts from the same
     * layout.
     */
    private static final String EMPTY = "empty";

    /**
     * Reads the block state at an absolute position; the tests convert relative positions with
     * m_177449_ before calling it.
     */
    private static BlockState graveAt(GameTestHelper h, BlockPos abs) {
        return h.m_177100_().m_8055_(abs);
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_death_puts_up_a_headstone_facing_the_player_naming_its_grave(
            GameTestHelper h) {
        // The service gets a new WorldGraveStore, so any grave this test records stays apart from
        // the other tests.
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(),
                () -> null, 2);
        // With a private period of 3_600_000 ms and a death at 1_000_000 ms, the expected public
        // time further down is 4_600_000 ms.
        graves.setPrivateMs(3_600_000L);
        // A support block goes below the grave's spot, and the position above it becomes absolute,
        // because the block entity is later looked up by that absolute position.
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        h.m_177245_(new BlockPos(3, 0, 3), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(new BlockPos(3, 1, 3));
        // Facing east.
        p.m_7678_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5, 270f, 0f);
        // Checks that yaw 270 really means east before the grave's facing is compared with it, so
        // a wrong angle fails here and not as a wrong headstone facing.
        h.m_246336_(p.m_6350_() == Direction.EAST,
                "facing east: " + p.m_6350_());
        // recordLayout and onDrops get the same second argument and the same player, so the layout
        // and the drops belong to one death.
        graves.recordLayout(p, h.m_177100_().m_269111_().m_268989_());
        // List.of alone is immutable and throws on any change; copying it into an ArrayList lets
        // onDrops alter the drop list.
        List<ItemEntity> drops = new ArrayList<>(List.of(new ItemEntity(h.m_177100_(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), new ItemStack(Items.f_42415_, 4))));
        Grave g = graves.onDrops(p, h.m_177100_().m_269111_().m_268989_(), drops, 1_000_000L);

        // The state is read where the player stood, which is where the grave is expected to stand.
        BlockState state = graveAt(h, abs);
        // g is null-checked before placed() so a missing grave fails this check instead of
        // throwing.
        h.m_246336_(g != null && g.placed()
                        && state.m_60713_(GraveRegistry.GRAVE.get()),
                "a grave block where the grave stands: " + state);
        h.m_246336_(state.m_61143_(GraveBlock.FACING) == Direction.EAST,
                "facing the way the player faced: " + state.m_61143_(GraveBlock.FACING));
        // The expected kind comes from GraveKind.forPlace at the same position, so this test stays
        // independent of which stone that place yields.
        h.m_246336_(state.m_61143_(GraveBlock.KIND)
                        == GraveKind.forPlace(h.m_177100_(), abs),
                "of the stone for the place: " + state.m_61143_(GraveBlock.KIND));
        // publicAt must equal the death time plus the private period: 1_000_000 + 3_600_000 =
        // 4_600_000.
        h.m_246336_(h.m_177100_().m_7702_(abs) instanceof GraveBlockEntity be
                        && g.id().equals(be.graveId()) && be.owner().equals(p.m_20148_())
                        && be.ownerName().equals(p.m_36316_().getName())
                        && be.diedAt() == 1_000_000L
                        && be.publicAt() == 1_000_000L + 3_600_000L,
                "the block entity names the grave, its owner, and public an hour after "
                        + "the death");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_stone_follows_the_place(GameTestHelper h) {
        ServerLevel overworld = h.m_177100_().m_7654_().m_129783_();
        // y 0 still gives stone and y -1 gives deepslate, which fixes the switch as strictly below
        // 0.
        h.m_246336_(GraveKind.forPlace(overworld, new BlockPos(0, 64, 0))
                == GraveKind.STONE, "stone at y 64");
        h.m_246336_(GraveKind.forPlace(overworld, new BlockPos(0, 0, 0))
                == GraveKind.STONE, "stone at y 0");
        h.m_246336_(GraveKind.forPlace(overworld, new BlockPos(0, -1, 0))
                == GraveKind.DEEPSLATE, "deepslate below y 0");

        ServerLevel nether = h.m_177100_().m_7654_().m_129880_(Level.f_46429_);
        ServerLevel end = h.m_177100_().m_7654_().m_129880_(Level.f_46430_);
        // The null checks let a missing dimension fail the check rather than throw.
        h.m_246336_(nether != null && GraveKind.forPlace(nether, new BlockPos(0, 64, 0))
                == GraveKind.BLACKSTONE, "blackstone in the Nether");
        // At y -10 the Nether still gives blackstone, so height does not matter there.
        h.m_246336_(nether != null && GraveKind.forPlace(nether, new BlockPos(0, -10, 0))
                == GraveKind.BLACKSTONE, "blackstone at any height there");
        h.m_246336_(end != null && GraveKind.forPlace(end, new BlockPos(0, 64, 0))
                == GraveKind.END_STONE, "end stone in the End");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void nothing_breaks_blows_up_pushes_or_washes_away_a_grave(GameTestHelper h) {
        BlockPos abs = h.m_177449_(new BlockPos(4, 1, 4));
        h.m_177245_(new BlockPos(4, 0, 4), Blocks.f_50069_);
        // placeBlock returns whether it placed the block; both times are 0 because this test looks
        // only at the block's properties.
        h.m_246336_(GraveService.placeBlock(h.m_177100_(), abs, Direction.NORTH, UUID.randomUUID(),
                UUID.randomUUID(), "Steve", 0L, 0L), "placed");
        BlockState state = graveAt(h, abs);

        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // The break event is posted with a mock player, and the grave's handler must cancel it.
        BlockEvent.BreakEvent br = new BlockEvent.BreakEvent(h.m_177100_(), abs, state, p);
        MinecraftForge.EVENT_BUS.post(br);
        h.m_246336_(br.isCanceled(), "breaking it is refused (any game mode)");
        // A destroy speed below zero marks the block as unbreakable.
        h.m_246336_(state.m_60800_(h.m_177100_(), abs) < 0.0F,
                "unbreakable like bedrock");

        // An explosion takes the grave out of the blast set, and the grave resists it anyway.
        Explosion explosion = new Explosion(h.m_177100_(), null, abs.m_123341_() + 0.5,
                abs.m_123342_() + 0.5, abs.m_123343_() + 0.5, 4f, false, Explosion.BlockInteraction.DESTROY);
        // Two positions go into the blast set, the grave and one neighbour. After the Detonate
        // event the grave must be gone while the neighbour stays, which proves the handler removes
        // only the grave.
        explosion.m_46081_().add(abs);
        explosion.m_46081_().add(abs.m_122029_());
        MinecraftForge.EVENT_BUS.post(
                new ExplosionEvent.Detonate(h.m_177100_(),
                        explosion, new ArrayList<>()));
        h.m_246336_(!explosion.m_46081_().contains(abs)
                        && explosion.m_46081_().contains(abs.m_122029_()),
                "an explosion of any power leaves the grave out, and only the grave");
        // Resistance is checked against the same explosion object, with a floor of 3_600_000.
        h.m_246336_(state.m_60734_().getExplosionResistance(state, h.m_177100_(), abs,
                        explosion) >= 3_600_000f,
                "and resists it anyway");

        h.m_246336_(state.m_60811_() == PushReaction.BLOCK,
                "pistons cannot move it");
        // Both fluids must be unable to replace the state, and m_280296_ must hold as well.
        h.m_246336_(!state.m_60722_(Fluids.f_76193_)
                        && !state.m_60722_(Fluids.f_76195_) && state.m_280296_(),
                "water and lava cannot wash it away");
        h.m_246336_(state.m_204336_(BlockTags.f_13070_) && state.m_204336_(BlockTags.f_13069_)
                        && state.m_204336_(BlockTags.f_144287_),
                "the wither, the dragon and growing trees leave it alone");
        h.m_246336_(!state.isFlammable(h.m_177100_(), abs, Direction.UP),
                "fire cannot burn it");
        h.m_246336_(state.getLightEmission(h.m_177100_(), abs) == 4,
                "a faint glow: " + state.getLightEmission(h.m_177100_(), abs));
        h.m_246336_(GraveRegistry.GRAVE.get().m_5456_() == Items.f_41852_, "no item");
        h.m_246336_(GraveRegistry.GRAVE.get().m_60589_()
                        .equals(BuiltInLootTables.f_78712_),
                "drops nothing");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void clients_get_the_owner_and_times_with_the_servers_clock_and_never_the_contents(
            GameTestHelper h) {
        BlockPos abs = h.m_177449_(new BlockPos(2, 1, 2));
        h.m_177245_(new BlockPos(2, 0, 2), Blocks.f_50069_);
        UUID grave = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        GraveService.placeBlock(h.m_177100_(), abs, Direction.SOUTH, grave, owner, "Alex",
                5_000L, 3_605_000L);
        GraveBlockEntity be = (GraveBlockEntity) h.m_177100_().m_7702_(abs);

        // The tag here is what the server sends to clients; the test checks its keys, not how it
        // is sent.
        CompoundTag sent = be.m_5995_();
        h.m_246336_(sent.m_128403_("Owner") && sent.m_128461_("OwnerName").equals("Alex")
                        && sent.m_128454_("PublicAt") == 3_605_000L
                        && sent.m_128441_("ServerNow"),
                "owner, name, time, clock: " + sent);
        // Any key containing "item" in any case counts as contents, so renamed item keys would
        // still be caught.
        h.m_246336_(sent.m_128431_().stream().noneMatch(k -> k.toLowerCase().contains("item")),
                "no contents: " + sent.m_128431_());

        // A client whose clock runs ten minutes behind the server's still computes the
        // server's "now" from the value the server sent.
        sent.m_128356_("ServerNow", System.currentTimeMillis() + 600_000L);
        // A fresh block entity loaded only from the sent tag plays the client, so nothing comes
        // from the server-side object.
        GraveBlockEntity client = new GraveBlockEntity(abs, be.m_58900_());
        client.m_142466_(sent);
        // The two currentTimeMillis calls, and the time since ServerNow was written, differ
        // slightly; the check below allows 2_000 ms for that.
        long off = client.serverNow(System.currentTimeMillis()) - System.currentTimeMillis();
        h.m_246336_(Math.abs(off - 600_000L) < 2_000L, "the client corrects its clock by the server's: " + off);

        // The world's copy of the tag keeps the grave id and no clock.
        CompoundTag saved = be.m_187482_();
        h.m_246336_(!saved.m_128441_("ServerNow")
                        && grave.equals(saved.m_128342_("Grave")),
                "the world's copy keeps the grave id and no clock");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_floating_text_says_who_may_open_it(GameTestHelper h) {
        UUID owner = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        long publicAt = 10_000_000L;
        // With now = publicAt - 3_492_000, 3492 s remain: 58 min 12 s, shown as "58:12" to anyone
        // but the owner.
        GraveText.Lines mine = GraveText.lines(owner, owner, "Steve", publicAt,
                publicAt - 3_492_000L);   // 3492 s remain
        h.m_246336_(mine.name().equals("Steve") && mine.mayOpen()
                        && mine.status().equals("Right-click to open"),
                "the owner may open it at once: " + mine);

        GraveText.Lines theirs = GraveText.lines(other, owner, "Steve", publicAt,
                publicAt - 3_492_000L);
        h.m_246336_(!theirs.mayOpen() && theirs.status().equals("Public in 58:12"),
                "anyone else sees the wait: " + theirs);

        // 3_600_000 + 129_000 ms is 3729 s = 1 h 2 min 9 s, so from one hour up the format gains
        // an hours field: "1:02:09".
        GraveText.Lines hours = GraveText.lines(other, owner, "Steve", publicAt,
                publicAt - (3_600_000L + 129_000L));
        h.m_246336_(hours.status().equals("Public in 1:02:09"), "hours from an hour up");

        // With now equal to publicAt, others may open it, so the public moment itself counts as
        // open.
        GraveText.Lines open = GraveText.lines(other, owner, "Steve", publicAt, publicAt);
        h.m_246336_(open.mayOpen(), "and may open it once it is public");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void players_need_this_exact_version_of_the_mod(GameTestHelper h) {
        // orElseThrow makes the test fail if the mod is not loaded under this id.
        String mine = ModList.get().getModContainerById("bsp_inventorysync").orElseThrow()
                .getModInfo().getVersion().toString();
        // The isEmpty check stops two missing versions from counting as a match.
        h.m_246336_(!VersionCheck.version().isEmpty() && VersionCheck.version().equals(mine),
                "the channel's version is the mod's: " + VersionCheck.version() + " vs " + mine);
        h.m_177412_();
    }
}
