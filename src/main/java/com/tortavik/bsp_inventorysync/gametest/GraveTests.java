/*
 * Game tests for player graves: they stage deaths and check where the grave stands, what it holds
 * and where it is stored. The helpers build a GraveService over a fresh WorldGraveStore, with a
 * supplier that yields either a SyncService or null. Each death follows the same order of calls:
 * recordLayout while the inventory is still full, then onDrops with the drop list, which the
 * service trims to what it leaves behind. The store rules are run against both MemoryStore and
 * WorldGraveStore. Tests that change shared static state restore it in finally blocks: the login
 * sync, the active GraveService and the keep-inventory rule.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.grave.GraveBlockEntity;
import com.tortavik.bsp_inventorysync.grave.GraveContents;
import com.tortavik.bsp_inventorysync.grave.GraveRegistry;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.grave.WorldGraveStore;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.GraveStore;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The grave: death layout, grave placement, and the death contents written
 * to the world's own grave data or to the database, read back, and listed.
 *
 * <p>Most tests run without the network (a local {@link WorldGraveStore}).
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GraveTests {

    /**
     * EMPTY names the structure template every test here runs in. HUB is the server id given to
     * each SyncService and stamped on the graves that grave() builds.
     */
    private static final String EMPTY = "empty";
    private static final String HUB = "hub";

    /** A grave service on a fresh world store, with the given sync service. */
    private static GraveService service(GameTestHelper h, Supplier<SyncService> sync) {
        // Each call makes a new WorldGraveStore, so no two tests share grave data. The sync
        // service is read through the supplier; localService passes one that yields null.
        return new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), sync, 2);
    }

    /** A grave service with no sync service: graves stay in the world's own data. */
    private static GraveService localService(GameTestHelper h) {
        return service(h, () -> null);
    }

    /** Puts the player on a stone block at the given relative position; returns the absolute position. */
    private static BlockPos standOn(GameTestHelper h, ServerPlayer p, int x, int y, int z) {
        // The stone goes one block below the given y, so the player's feet rest at y. For example,
        // standOn(h, p, 3, 1, 3) sets stone at relative (3, 0, 3) and returns the absolute form of
        // (3, 1, 3), which is what grave coordinates are compared against.
        h.m_177245_(new BlockPos(x, y - 1, z), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(new BlockPos(x, y, z));
        // The +0.5 on x and z puts the player in the middle of the block, so its block position is
        // the one returned.
        p.m_6027_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
        return abs;
    }

    /**
     * Builds one item entity per stack at the player's position. The list is a mutable ArrayList
     * because onDrops removes the entries it takes, which the tests check through its size.
     */
    private static List<ItemEntity> drops(GameTestHelper h, ServerPlayer p, ItemStack... stacks) {
        List<ItemEntity> out = new ArrayList<>();
        for (ItemStack s : stacks) {
            out.add(new ItemEntity(h.m_177100_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), s.m_41777_()));
        }
        return out;
    }

    /**
     * The damage source for every non-PvP death here; recordLayout and onDrops are given the same
     * source for one death.
     */
    private static DamageSource fall(GameTestHelper h) {
        return h.m_177100_().m_269111_().m_268989_();
    }

    /**
     * Builds a stored grave with a random id, owner name "Steve", server HUB, one stack of 3 in
     * slot inv:0 and an empty extra tag. Only the owner and the two times vary between calls, so
     * storeRules can tell the graves apart by them.
     */
    private static Grave grave(UUID owner, long diedAt, long touchedAt) {
        return new Grave(UUID.randomUUID(), owner, "Steve", HUB, "minecraft:overworld",
                1, 64, 2, true, diedAt, touchedAt, 0L, 0, 1, 0L,
                new GraveContents(List.of(
                        new GraveContents.Entry("inv:0", new ItemStack(Items.f_42415_, 3))),
                        new CompoundTag()).encode());
    }

    /** The experience points an experience orb is worth. */
    static int points(ExperienceOrb orb) {
        // Reads the orb's fields from its saved form rather than through accessors.
        CompoundTag tag = new CompoundTag();
        orb.m_20240_(tag);
        // A count of zero is taken as one orb, so an orb with value 7 and no count gives 7, and
        // one with value 7 and count 3 gives 21.
        return tag.m_128448_("Value") * Math.max(1, tag.m_128451_("Count"));
    }

    /**
     * Reverses the GraveContents.encode that produced the grave's data bytes.
     */
    private static GraveContents contents(Grave g) {
        return GraveContents.decode(g.data());
    }

    /** One grave store against the rules all of them share. */
    private static void storeRules(GameTestHelper h, GraveStore store, String which) {
        // The times are chosen so that death order and touch order differ. newer died at 2000 but
        // was touched at 5000, later than other at 3000, so ordering by death and ordering by
        // touch give different lists.
        UUID owner = UUID.randomUUID();
        Grave older = grave(owner, 1000L, 1000L);
        Grave newer = grave(owner, 2000L, 5000L);
        Grave other = grave(UUID.randomUUID(), 3000L, 3000L);
        // join blocks on each store future; adding a grave with a new id must report true.
        h.m_246336_(
                store.addGrave(older).join()
                        && store.addGrave(newer).join()
                        && store.addGrave(other).join(),
                which + ": three graves added");
        // Adding a grave whose id is already stored changes nothing.
        h.m_246336_(!store.addGrave(older.withPlaced(false)).join(),
                which + ": the same id again is refused and changes nothing");
        // The refused copy had placed set to false, so reading placed as true shows the stored
        // copy was left as it was.
        h.m_246336_(store.grave(older.id()).join().orElseThrow().placed(),
                which + ": the first copy stands");

        // other belongs to another owner and must not appear; newer comes first because it died at
        // 2000, after older at 1000.
        List<UUID> mine = store.graves(owner).join().stream().map(Grave::id).toList();
        h.m_246336_(mine.equals(List.of(newer.id(), older.id())),
                which + ": every grave of the owner, newest death first: " + mine);

        // An update presented at the revision it was read at, then once more at the old one.
        Grave read = store.grave(older.id()).join().orElseThrow();
        h.m_246336_(store.updateGrave(read.withContents(0, 0, read.data(), 9000L)).join(),
                which + ": an update at the read revision");
        Grave after = store.grave(older.id()).join().orElseThrow();
        h.m_246336_(after.revision() == read.revision() + 1 && after.touchedAt() == 9000L && after.stacks() == 0,
                which + ": stored one revision on: " + after);
        // read still carries the revision from before the update, one behind the stored one, so
        // the store must refuse this update.
        h.m_246336_(!store.updateGrave(read.withContents(5, 0, read.data(), 9500L)).join(),
                which + ": an update at a stale revision is refused (another server changed it first)");
        // The same stale revision is refused for a delete, and the grave is still there for the
        // next step.
        h.m_246336_(!store.deleteGrave(older.id(), read.revision()).join(),
                which + ": so is a delete at a stale revision");
        h.m_246336_(store.deleteGrave(older.id(), after.revision()).join()
                        && store.grave(older.id()).join().isEmpty(),
                which + ": a delete at the stored revision");

        // Graves touched before a time: the longest untouched first, at most the limit.
        List<UUID> due = store.gravesTouchedBefore(6000L, 10).join().stream().map(Grave::id).toList();
        h.m_246336_(due.equals(List.of(other.id(), newer.id())),
                which + ": graves touched before the time, oldest first: " + due);
        // With a limit of 1, only one of the two due graves comes back.
        h.m_246336_(store.gravesTouchedBefore(6000L, 1).join().size() == 1,
                which + ": at most the limit");
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_grave_stores_keep_every_grave_and_change_one_only_at_its_revision(GameTestHelper h) {
        // Each storeRules call makes its own owner and graves, so the two stores are checked
        // independently.
        storeRules(h, new MemoryStore(), "memory store");
        storeRules(h, new WorldGraveStore(), "world data");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_world_grave_data_survives_a_save_and_keeps_what_it_cannot_read(GameTestHelper h) {
        WorldGraveStore store = new WorldGraveStore();
        // A non-zero archived time, so the round trip also covers a field that grave() leaves at
        // zero.
        Grave g = grave(UUID.randomUUID(), 1234L, 5678L).withArchivedAt(42L);
        store.addGrave(g).join();

        // The store's own saved form, with one compound per grave in the "Graves" list.
        CompoundTag saved = store.m_7176_(new CompoundTag());
        // An entry that cannot be read must survive a load and a save.
        saved.m_128437_("Graves", 10).add(new CompoundTag());

        // Loading must accept the unreadable entry next to the real grave without failing.
        WorldGraveStore loaded = WorldGraveStore.load(saved);
        Grave back = loaded.grave(g.id()).join().orElseThrow();
        h.m_246336_(back.owner().equals(g.owner()) && back.ownerName().equals(g.ownerName())
                        && back.serverId().equals(g.serverId()) && back.dimension().equals(g.dimension())
                        && back.x() == g.x() && back.y() == g.y() && back.z() == g.z()
                        && back.placed() == g.placed() && back.diedAt() == g.diedAt()
                        && back.touchedAt() == g.touchedAt() && back.archivedAt() == 42L
                        && back.xp() == g.xp() && back.stacks() == g.stacks()
                        && back.revision() == g.revision() && Arrays.equals(back.data(), g.data()),
                "every field back: " + back);
        // size counts only graves that could be read, here 1, even though the tag held two
        // entries.
        h.m_246336_(loaded.size() == 1, "one readable grave");
        // Saving the loaded store must give both entries back, so the unreadable one survives the
        // round trip.
        h.m_246336_(loaded.m_7176_(new CompoundTag()).m_128437_("Graves", 10).size() == 2,
                "the unreadable entry is written back, never dropped");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void grave_contents_keep_each_stack_its_tag_and_its_slot(GameTestHelper h) {
        ItemStack sword = new ItemStack(Items.f_42388_);
        sword.m_41663_(Enchantments.f_44977_, 5);
        sword.m_41721_(17);
        GraveContents c = new GraveContents(List.of(
                new GraveContents.Entry("inv:3", sword),
                new GraveContents.Entry("", new ItemStack(Items.f_42412_, 40))), new CompoundTag());

        GraveContents back = GraveContents.decode(c.encode());
        h.m_246336_(back.stacks() == 2, "two stacks");
        h.m_246336_(back.entries().get(0).slot().equals("inv:3")
                        && ItemStack.m_41728_(back.entries().get(0).stack(), sword),
                "the sword with its enchantment and damage, in slot inv:3");
        h.m_246336_(back.entries().get(1).slot().isEmpty() && back.entries().get(1).stack().m_41613_() == 40,
                "the arrows, from no inventory slot");

        // invIndex turns "inv:N" into N. The checks show inv:40 is accepted, while inv:41 and a
        // name without the inv prefix both give -1.
        h.m_246336_(GraveContents.invIndex("inv:40") == 40 && GraveContents.invIndex("inv:41") == -1
                        && GraveContents.invIndex("curios:ring") == -1,
                "slot names");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_death_puts_the_drops_in_a_grave_with_the_slots_they_came_from(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        BlockPos at = standOn(h, p, 3, 1, 3);

        ItemStack sword = new ItemStack(Items.f_42383_);
        ItemStack bread = new ItemStack(Items.f_42406_, 12);
        ItemStack helmet = new ItemStack(Items.f_42468_);
        ItemStack shield = new ItemStack(Items.f_42740_);
        // Slots 0, 5, 39 and 40 are filled before recordLayout, which must see them. The inventory
        // is cleared afterwards, so the layout taken here is the only record of where each stack
        // came from.
        p.m_150109_().m_6836_(0, sword.m_41777_());
        p.m_150109_().m_6836_(5, bread.m_41777_());
        p.m_150109_().m_6836_(39, helmet.m_41777_());
        p.m_150109_().m_6836_(40, shield.m_41777_());
        graves.recordLayout(p, fall(h));
        p.m_150109_().m_6211_(); // the inventory is emptied, as at a death

        // The drops in another order than their slots, plus arrows from no slot.
        List<ItemEntity> drops = drops(h, p, bread, sword, shield, helmet,
                new ItemStack(Items.f_42412_, 7));
        // onDrops takes 1000 as the death time and removes from the list each drop it puts in the
        // grave.
        Grave g = graves.onDrops(p, fall(h), drops, 1000L);

        h.m_246336_(g != null, "a grave");
        h.m_246336_(drops.isEmpty(), "nothing is left to drop: " + drops.size());
        h.m_246336_(g.stacks() == 5 && g.placed() && g.x() == at.m_123341_()
                        && g.y() == at.m_123342_() && g.z() == at.m_123343_(),
                "five stacks, standing where the player died: " + g);
        h.m_246336_(g.owner().equals(p.m_20148_()) && g.diedAt() == 1000L && g.touchedAt() == 1000L
                        && g.archivedAt() == 0L,
                "owner and times");
        h.m_246336_(graves.local().grave(g.id()).join().isPresent(), "kept in the world's data (no network)");

        List<String> slots = contents(g).entries().stream().map(GraveContents.Entry::slot).toList();
        // The expected list follows the drop order (bread, sword, shield, helmet, arrows), not the
        // slot order. So each drop is matched to its own recorded slot, and the arrows, which are
        // not in the layout, get "".
        h.m_246336_(slots.equals(List.of("inv:5", "inv:0", "inv:40", "inv:39", "")),
                "each stack with the slot it came from, the arrows from none: " + slots);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_second_death_makes_a_second_grave_and_never_touches_the_first(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        standOn(h, p, 2, 1, 2);
        graves.recordLayout(p, fall(h));
        // Each death gets its own recordLayout at a new spot; the times 1000 and 2000 set the
        // listing order checked below.
        Grave first = graves.onDrops(p, fall(h), drops(h, p, new ItemStack(Items.f_42415_, 30)), 1000L);

        standOn(h, p, 5, 1, 5);
        graves.recordLayout(p, fall(h));
        Grave second = graves.onDrops(p, fall(h), drops(h, p, new ItemStack(Items.f_42406_, 4)), 2000L);

        h.m_246336_(first != null && second != null && !first.id().equals(second.id()), "two graves");
        List<Grave> mine = graves.graves(p.m_20148_()).join();
        // second comes first because its death time of 2000 is the later one.
        h.m_246336_(mine.size() == 2 && mine.get(0).id().equals(second.id()), "both listed, newest first");
        // A grave is written once and changed on its own; nothing rewrites the first.
        h.m_246336_(contents(mine.get(1)).entries().get(0).stack().m_41613_() == 30,
                "the first still holds its 30 diamonds");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_pvp_death_makes_no_grave_and_leaves_the_drops_and_the_orbs(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        ServerPlayer killer = TestPlayers.mockServerPlayer(h);
        standOn(h, p, 3, 1, 3);

        // A damage source caused by the other player makes this a PvP death.
        DamageSource pvp = h.m_177100_().m_269111_().m_269075_(killer);
        graves.recordLayout(p, pvp);
        h.m_246336_(!graves.holdXp(p, 35), "the orbs are not held back: they drop for the killer");

        List<ItemEntity> drops = drops(h, p, new ItemStack(Items.f_42415_, 10), new ItemStack(Items.f_42417_, 5));
        h.m_246336_(graves.onDrops(p, pvp, drops, 1000L) == null, "no grave");
        // The drop list keeps both entries and the local store stays empty.
        h.m_246336_(drops.size() == 2 && graves.local().size() == 0,
                "the drops are untouched and nothing is stored");

        // A source caused by the dying player itself is not counted as killed by a player.
        h.m_246336_(!GraveService.killedByPlayer(p, h.m_177100_().m_269111_().m_269075_(p)),
                "hurting yourself is not PvP");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_death_xp_goes_into_the_grave_or_back_as_orbs_when_there_is_none(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        // With something to drop, the points are held back for the grave to keep.
        standOn(h, p, 2, 1, 2);
        graves.recordLayout(p, fall(h));
        // Holding is allowed after recordLayout for a non-PvP death; onDrops then stores the 35
        // held points in the grave.
        h.m_246336_(graves.holdXp(p, 35), "the orbs are held back for the grave");
        Grave g = graves.onDrops(p, fall(h), drops(h, p, new ItemStack(Items.f_42413_, 3)), 1000L);
        h.m_246336_(g != null && g.xp() == 35, "the grave holds the 35 points: " + g);

        // With no grave, they fall as orbs where the player died.
        BlockPos at = standOn(h, p, 5, 1, 5);
        graves.recordLayout(p, fall(h));
        // Points are held even though the drop list will be empty, because holding is decided
        // before the drops are known.
        h.m_246336_(graves.holdXp(p, 21), "held at a death with nothing to drop");
        // With an empty drop list there is no grave, so the 21 held points must come back as orbs
        // near the death spot.
        h.m_246336_(graves.onDrops(p, fall(h), new ArrayList<>(), 2000L) == null, "no items, no grave");
        List<ExperienceOrb> orbs = h.m_177100_().m_45976_(ExperienceOrb.class,
                new AABB(at).m_82400_(1.5));
        // Sums the points of every orb within 1.5 blocks of the death block and removes those
        // orbs, so they do not carry into later checks.
        int points = orbs.stream().mapToInt(GraveTests::points).sum();
        orbs.forEach(Entity::m_146870_);
        h.m_246336_(points == 21, "the 21 points came back as orbs where the player died: " + points);

        // Outside a death, nothing is held.
        h.m_246336_(!graves.holdXp(p, 10), "and nothing is held outside a death under way");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void totems_and_items_this_mod_never_saves_stay_in_the_drops(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        standOn(h, p, 3, 1, 3);
        graves.recordLayout(p, fall(h));

        // A live totem among the drops is left in them.
        List<ItemEntity> drops = drops(h, p, TotemRuleTests.totem(h), new ItemStack(Items.f_42616_, 9));
        Grave g = graves.onDrops(p, fall(h), drops, 1000L);

        h.m_246336_(g != null && g.stacks() == 1
                        && contents(g).entries().get(0).stack().m_150930_(Items.f_42616_),
                "only the emeralds are in the grave");
        h.m_246336_(drops.size() == 1 && BspCore.isLiveTotem(drops.get(0).m_32055_()),
                "the live totem is never put in a grave");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void nothing_is_made_while_the_players_data_is_still_arriving(GameTestHelper h) {
        GraveService graves = localService(h);
        // A sync service with the player's data still arriving.
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), new MemoryStore(), HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        standOn(h, p, 3, 1, 3);

        sync.onLogin(p, System.currentTimeMillis());
        try {
            h.m_246336_(SyncService.isSyncing(p.m_20148_()), "arriving");
            graves.recordLayout(p, fall(h));
            h.m_246336_(!graves.holdXp(p, 20), "no orbs held");
            List<ItemEntity> drops = drops(h, p, new ItemStack(Items.f_42415_, 10));
            // Both conditions must hold: no grave, and the single drop still in the list.
            h.m_246336_(graves.onDrops(p, fall(h), drops, 1000L) == null && drops.size() == 1,
                    "no grave from this server's stale copy");
        } finally {
            // onLogout runs in finally, so the login started here ends even when an assertion
            // fails.
            sync.onLogout(p);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_death_in_water_or_in_a_wall_puts_the_grave_on_the_nearest_dry_spot(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        // A pool of water with dry ground beside it, the player dropping in the water.
        for (int x = 1; x <= 5; x++) {
            h.m_177245_(new BlockPos(x, 0, 3), Blocks.f_50069_);
        }
        h.m_177245_(new BlockPos(3, 1, 3), Blocks.f_49990_);
        BlockPos death = standOn(h, p, 3, 1, 3);
        h.m_177245_(new BlockPos(3, 1, 3), Blocks.f_49990_);
        graves.recordLayout(p, fall(h));
        Grave wet = graves.onDrops(p, fall(h), drops(h, p, new ItemStack(Items.f_42329_)), 1000L);
        // The grave must be at distance 1 from the death block, by the BlockPos measure used here,
        // and that spot must have no fluid.
        BlockPos at = new BlockPos(wet.x(), wet.y(), wet.z());
        h.m_246336_(wet.placed()
                        && at.m_123333_(death) == 1
                        && h.m_177100_().m_8055_(at).m_60819_().m_76178_(),
                "beside the water, on dry ground: " + at + " from " + death);

        // The player dies inside a wall.
        h.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50069_);
        p.m_6027_(death.m_123341_() + 0.5, death.m_123342_(), death.m_123343_() + 0.5);
        graves.recordLayout(p, fall(h));
        Grave walled = graves.onDrops(p, fall(h), drops(h, p, new ItemStack(Items.f_42329_)), 2000L);
        BlockPos at2 = new BlockPos(walled.x(), walled.y(), walled.z());
        h.m_246336_(walled.placed() && !at2.equals(death)
                        && h.m_177100_().m_8055_(at2).m_60713_(GraveRegistry.GRAVE.get()),
                "out of the wall, in the nearest free spot, where the grave now stands: " + at2);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_spot_where_a_dropped_totem_lies_is_left_for_the_totem(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        for (int x = 1; x <= 5; x++) {
            h.m_177245_(new BlockPos(x, 0, 3), Blocks.f_50069_);
        }
        BlockPos death = standOn(h, p, 3, 1, 3);

        Entity totem;
        Method destroy;
        try {
            // The totem entity class is looked up by name and built through its (Level, x, y, z,
            // ItemStack) constructor. Any reflection failure is turned into an
            // IllegalStateException, which fails the test.
            Class<?> type = Class.forName("com.tortavik.bsp_core.totem.ShatterTotemItemEntity");
            totem = (Entity) type.getConstructor(Level.class, double.class, double.class, double.class,
                    ItemStack.class).newInstance(h.m_177100_(), death.m_123341_() + 0.5,
                    death.m_123342_() + 0.1, death.m_123343_() + 0.5, TotemRuleTests.totem(h));
            try {
                // destroy is optional; when the class has none, the finally block falls back to
                // m_146870_.
                destroy = type.getMethod("destroy");
            } catch (NoSuchMethodException none) {
                destroy = null;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("BSP-Core's ShatterTotemItemEntity", e);
        }
        totem.m_20256_(Vec3.f_82478_);
        totem.m_20242_(true);
        // The totem is in the world before recordLayout and onDrops run, so the spot search finds
        // it lying on the death block.
        h.m_177100_().m_7967_(totem);
        try {
            h.m_246336_(BspCore.isDroppedTotem(totem),
                    "BSP-Core's entity is recognised as a dropped totem");
            graves.recordLayout(p, fall(h));
            // The totem lies where the player died: the grave goes beside it.
            Grave g = graves.onDrops(p, fall(h), drops(h, p, new ItemStack(Items.f_42329_)), 1000L);
            BlockPos at = new BlockPos(g.x(), g.y(), g.z());
            h.m_246336_(g.placed() && !at.equals(death) && at.m_123333_(death) == 1,
                    "the grave stands beside the totem's spot, not on it: " + at + ", death " + death);
        } finally {
            // The totem is removed whether or not the assertions passed, preferring the entity's
            // own destroy method when it has one.
            if (destroy == null) {
                totem.m_146870_();
            } else {
                try {
                    destroy.invoke(totem);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        h.m_177412_();
    }

    /** Fills a 3x3x3 cube of stone around the position and puts the player in its middle. */
    private static BlockPos sealIn(GameTestHelper h, ServerPlayer p, int x, int y, int z) {
        // All 27 blocks, the centre included, become stone, so the player stands inside solid
        // stone.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    h.m_177245_(new BlockPos(x + dx, y + dy, z + dz), Blocks.f_50069_);
                }
            }
        }
        BlockPos abs = h.m_177449_(new BlockPos(x, y, z));
        p.m_6027_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
        return abs;
    }

    @GameTest(m_177046_ = EMPTY)
    public static void with_no_spot_near_the_death_the_grave_goes_where_the_player_last_stood_on_solid_ground(GameTestHelper h) {
        GraveService graves = localService(h);
        // Radius 1 is what the 3x3x3 stone cube covers, so the search finds no free spot around
        // the death.
        graves.setRadius(1);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);

        // A grounded player walks here: this spot is remembered.
        BlockPos ground = standOn(h, p, 6, 1, 6);
        // The player is marked on the ground before noteGround, and lastGround then returns the
        // noted spot by player id.
        p.m_6853_(true);
        graves.noteGround(p);
        h.m_246336_(ground.equals(graves.lastGround(p.m_20148_()).pos()),
                "the last solid ground is noted");

        // The player dies sealed in stone: no free spot within the radius.
        sealIn(h, p, 2, 1, 2);
        graves.recordLayout(p, fall(h));
        Grave g = graves.onDrops(p, fall(h), drops(h, p, new ItemStack(Items.f_42415_, 2)), 1000L);
        h.m_246336_(g.placed() && new BlockPos(g.x(), g.y(), g.z()).equals(ground),
                "the grave stands where the player last stood: " + g);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void with_no_spot_at_all_the_grave_is_kept_without_one(GameTestHelper h) {
        GraveService graves = localService(h);
        // No noteGround call here, so there is no last ground to fall back on either.
        graves.setRadius(1);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        BlockPos death = sealIn(h, p, 3, 1, 3);

        graves.recordLayout(p, fall(h));
        List<ItemEntity> drops = drops(h, p, new ItemStack(Items.f_42415_, 2),
                new ItemStack(Items.f_42616_, 3));
        Grave g = graves.onDrops(p, fall(h), drops, 1000L);
        // The grave is kept unplaced yet still takes both stacks and empties the drop list.
        h.m_246336_(g != null && !g.placed() && g.stacks() == 2 && drops.isEmpty(),
                "a grave with no spot still holds everything: " + g);
        h.m_246336_(new BlockPos(g.x(), g.y(), g.z()).equals(death),
                "it remembers where the death was");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_grave_goes_to_the_database_with_the_death_snapshot(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        // The MemoryStore is shared with the checks below, which read graves and snapshots from it
        // directly.
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), memory, HUB);
        GraveService graves = service(h, () -> sync);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // The lookup resolves only this player's id to the player and every other id to null.
        graves.setLivePlayerLookup(id -> id.equals(p.m_20148_()) ? p : null);
        standOn(h, p, 3, 1, 3);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 5));
        graves.recordLayout(p, fall(h));
        p.m_150109_().m_6211_();
        // Health is set to zero before onDrops, as the inline comment describes.
        p.m_21153_(0.0F); // dead, as when the drops are handed over
        Grave g = graves.onDrops(p, fall(h), drops(h, p, new ItemStack(Items.f_42415_, 5)), 1000L);

        h.m_246336_(g != null && g.serverId().equals(HUB), "a grave on server hub");
        // The checks run as a sequence over later ticks rather than at once, so the database
        // writes can finish after onDrops returns.
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(memory.graveCount() == 1 && graves.local().size() == 0,
                        "in the database, out of the world's data"))
                .m_177552_(() -> {
                    Optional<Snapshot> s = memory.latest(p.m_20148_()).join();
                    h.m_246336_(s.isPresent() && s.get().cause() == SaveCause.DEATH,
                            "the death saved as a snapshot: " + s);
                })
                .m_177562_(() -> {
                    h.m_246336_(graves.graves(p.m_20148_()).join().size() == 1, "listed once");
                    h.m_246336_(graves.unsent() == 0, "nothing waits to be sent");
                })
                .m_177543_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_grave_whose_snapshot_did_not_land_rides_on_the_next_one(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        AtomicBoolean down = new AtomicBoolean(true);
        // GiveTests.hooked wraps the MemoryStore. The lambda fails each saveWithGraves call with
        // an SQLException while down is true, and returns null for every other call and once down
        // is cleared.
        SyncService sync = new SyncService(h.m_177100_().m_7654_(),
                GiveTests.hooked(memory, (m, args, real) -> m.equals("saveWithGraves") && down.get()
                        ? CompletableFuture.failedFuture(new SQLException("test: the database is down"))
                        : null), HUB);
        GraveService graves = service(h, () -> sync);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        standOn(h, p, 3, 1, 3);

        graves.recordLayout(p, fall(h));
        Grave g = graves.onDrops(p, fall(h), drops(h, p, new ItemStack(Items.f_42417_, 8)), 1000L);
        h.m_246336_(g != null, "a grave");

        h.m_177425_().m_177544_(2)
                .m_177562_(() -> {
                    // The failed write stored neither the grave nor the snapshot, and the service
                    // counts one grave still to send.
                    h.m_246336_(memory.graveCount() == 0
                                    && memory.latest(p.m_20148_()).join().isEmpty()
                                    && graves.unsent() == 1,
                            "neither the grave nor the death snapshot is in the database: both or neither");
                    h.m_246336_(graves.graves(p.m_20148_()).join().size() == 1, "still listed");
                    // Clearing down first lets the next save reach the store; that AUTOSAVE must
                    // carry the pending grave with it.
                    down.set(false);
                    sync.save(p, SaveCause.AUTOSAVE); // the next snapshot carries it
                })
                .m_177552_(() -> h.m_246336_(memory.graveCount() == 1 && graves.unsent() == 0
                        && memory.latest(p.m_20148_()).join().isPresent(), "landed with that snapshot"))
                .m_177562_(() -> {
                    // A further save after the confirmed one must leave the grave count at one.
                    sync.save(p, SaveCause.AUTOSAVE); // confirmed once: never sent again
                    h.m_246336_(memory.graveCount() == 1, "never twice");
                })
                .m_177543_();
    }

    /**
     * The whole chain in one go: a real player dies through Forge's own events, and the grave
     * comes out where the player stood.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_real_death_through_forge_events_makes_the_grave_and_keeps_the_orbs(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        standOn(h, p, 3, 1, 3);
        p.m_150109_().m_6836_(2, new ItemStack(Items.f_42436_, 3));  // apples in a hotbar slot
        p.m_150109_().m_6836_(38, new ItemStack(Items.f_42469_));    // the chestplate slot
        p.f_36078_ = 5; // five levels of experience are worth 35 points
        // The keep-inventory rule is read, forced off so the inventory drops, and restored in
        // finally to its earlier value.
        GameRules.BooleanValue keep = h.m_177100_().m_46469_().m_46170_(GameRules.f_46133_);
        boolean keepBefore = keep.m_46223_();
        keep.m_46246_(false, h.m_177100_().m_7654_()); // the inventory drops at death
        // swapActive makes graves the service the Forge event path uses and returns the previous
        // one, which the finally block puts back.
        GraveService before = GraveService.swapActive(graves);
        try {
            p.m_6667_(fall(h));
        } finally {
            GraveService.swapActive(before);
            keep.m_46246_(keepBefore, h.m_177100_().m_7654_());
        }

        List<Grave> mine = graves.graves(p.m_20148_()).join();
        h.m_246336_(mine.size() == 1, "one grave from the real death: " + mine.size());
        Grave g = mine.get(0);
        // The slots are sorted so the check does not depend on the order in which the real death
        // hands over the drops.
        List<String> slots = contents(g).entries().stream().map(GraveContents.Entry::slot).sorted().toList();
        h.m_246336_(slots.equals(List.of("inv:2", "inv:38")), "the apples and the chestplate with their slots: " + slots);
        h.m_246336_(g.xp() == 35, "the 35 points are in the grave: " + g.xp());
        // The block entity at the grave's coordinates must be a GraveBlockEntity that carries this
        // grave's id.
        h.m_246336_(g.placed() && h.m_177100_().m_7702_(new BlockPos(g.x(), g.y(), g.z())) instanceof GraveBlockEntity be
                        && g.id().equals(be.graveId()),
                "the grave block stands where the grave says, naming it");
        // A box 3 blocks out from the player's position; empty of items and orbs, it shows the
        // grave took everything.
        AABB around = new AABB(p.m_20183_()).m_82400_(3.0);
        h.m_246336_(h.m_177100_().m_45976_(ItemEntity.class, around).isEmpty(), "no item fell on the ground");
        h.m_246336_(h.m_177100_().m_45976_(ExperienceOrb.class, around).isEmpty(), "and no orb");
        h.m_177412_();
    }
}
