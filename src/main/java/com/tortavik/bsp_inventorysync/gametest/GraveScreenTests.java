/*
 * Game tests for the grave screen. Each builds a GraveService over a world-backed WorldGraveStore,
 * or for the database cases over a SyncService wrapping a hooked MemoryStore. It then makes a
 * grave through die, opens it through the service's access path and clicks GraveMenu slots as a
 * player would. Results are read back from the menu and also from the stored grave, decoded
 * through GraveContents, so each check covers the screen and the record together. The two tests
 * that install an active service or hold database writes restore or release that state before they
 * end.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.grave.GraveAccess;
import com.tortavik.bsp_inventorysync.grave.GraveContents;
import com.tortavik.bsp_inventorysync.grave.GraveMenu;
import com.tortavik.bsp_inventorysync.grave.GraveRegistry;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.grave.WorldGraveStore;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The window onto a grave: laid out like an inventory, open by the owner
 * at once and by anyone else after the hour, the last stack taking the
 * grave and its block with it, and nothing ever put in.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GraveScreenTests {

    /**
     * Structure name for the tests that need only a floor; every test here uses it.
     */
    private static final String EMPTY = "empty";
    /**
     * Passed as the last SyncService argument in the two database-backed tests.
     */
    private static final String HUB = "hub";

    /**
     * Builds a service whose graves live only in the world store; the supplier returns null, so no
     * SyncService is used and nothing here waits on a database.
     */
    private static GraveService localService(GameTestHelper h) {
        GraveService g = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> null, 2);
        // 3,600,000 ms is one hour, the time in which only the owner may open; tests that need
        // other players in set it to 0.
        g.setPrivateMs(3_600_000L);
        return g;
    }

    /** Puts the given slots on a player and turns them into a grave where they stand. */
    private static Grave die(GameTestHelper h, GraveService graves, ServerPlayer p,
                             int x, int z, Map<Integer, ItemStack> slots) {
        // A block is set at (x, 0, z) so the player placed at (x, 1, z) stands on something when
        // the grave is made.
        h.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(new BlockPos(x, 1, z));
        // The +0.5 on x and z puts the player at the centre of the block.
        p.m_6027_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
        // Clearing first keeps items from an earlier call out of the recorded layout.
        p.m_150109_().m_6211_();
        // Copies are stored so the caller's map stacks stay untouched and can be copied again as
        // drops below.
        slots.forEach((i, s) -> p.m_150109_().m_6836_(i, s.m_41777_()));
        // The layout is recorded while the items still sit in their slots; this is what later lets
        // a take put each stack back in the slot it came from.
        graves.recordLayout(p, h.m_177100_().m_269111_().m_268989_());
        // The drops mimic what a death scatters: one item entity per slot stack, at the player's
        // position.
        List<ItemEntity> drops = new ArrayList<>();
        slots.values().forEach(s -> drops.add(new ItemEntity(h.m_177100_(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), s.m_41777_())));
        // Emptied again so the items exist only as drops, as after a death, and anything found in
        // a slot later came from the grave.
        p.m_150109_().m_6211_();
        // onDrops gets the drops and the current time; the check after it asks for a grave that
        // was also placed as a block.
        Grave g = graves.onDrops(p, h.m_177100_().m_269111_().m_268989_(), drops, System.currentTimeMillis());
        h.m_246336_(g != null && g.placed(), "a grave");
        return g;
    }

    /** The opening path, answered through the world's own store at once. */
    private static GraveMenu open(GameTestHelper h, GraveService graves, ServerPlayer viewer, Grave g) {
        // Opens with false and the grave's own dimension and block position, as a click on its
        // block would pass them.
        CompletableFuture<GraveMenu> f = graves.access().open(viewer, g.id(), false, h.m_177100_().m_46472_(),
                new BlockPos(g.x(), g.y(), g.z()));
        // The world store answers synchronously, so the future is already complete and join
        // returns at once; a null result means the open was refused.
        h.m_246336_(f.isDone(), "answered at once (the world's own store)");
        return f.join();
    }

    /** The menu slot a stored entry shows in, or -1. */
    private static int slotOf(GraveMenu m, ItemStack like) {
        // Menu slots 0 to 44 are the grave part of a page; the controls and then the player's
        // inventory follow, so only the first 45 are searched.
        for (int i = 0; i < 45; i++) {
            // entryAt gives the index into the contents' entries shown in that slot, negative for
            // an empty slot.
            int e = m.entryAt(i);
            // Matches by item only, ignoring count, so the first slot holding that item wins.
            if (e >= 0 && m.contents().entries().get(e).stack().m_150930_(like.m_41720_())) return i;
        }
        return -1;
    }

    /** Fills all 36 main slots, so taken stacks find little room. */
    private static void fillMain(ServerPlayer p) {
        // Slots 0 to 35 each get a full stack of 64, while armour and offhand slots stay free.
        for (int i = 0; i < 36; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_42329_, 64));
    }

    // --- access and layout ---------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void the_owner_opens_at_once_and_everyone_else_after_the_hour(GameTestHelper h) {
        // Each test builds its own service, so one test's graves and private time never reach
        // another.
        GraveService graves = localService(h);
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        ServerPlayer other = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, owner, 3, 3, Map.of(0, new ItemStack(Items.f_42415_, 5)));
        // The other player is moved to the grave so only the time rule, not distance, decides
        // whether they may open it.
        other.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());

        // With the private time still one hour, a non-owner's open returns null.
        h.m_246336_(open(h, graves, other, g) == null, "someone else waits the hour");
        // Their open container is still their own inventory menu, so no screen was sent.
        h.m_246336_(other.f_36096_ == other.f_36095_, "no screen for them");

        GraveMenu mine = open(h, graves, owner, g);
        // For the owner the returned menu is also the one now open on them.
        h.m_246336_(mine != null && owner.f_36096_ == mine, "the owner opens it at once");
        owner.m_6915_();

        // Dropping the private time to zero makes the same grave public at once, without waiting.
        graves.setPrivateMs(0L);
        h.m_246336_(open(h, graves, other, g) != null, "anyone once it is public");
        h.m_177412_();
    }

    /**
     * The asserts below pin the layout: main slots 9 to 35 fill menu 0 to 26 (12 - 9 = 3), hotbar
     * 0 to 8 fill 27 to 35 (27 + 2 = 29), the armour row runs from head down (head 39 at 36, feet
     * 36 at 39) and the offhand sits at 40.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void the_screen_lays_the_grave_out_like_the_inventory(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3, Map.of(
                12, new ItemStack(Items.f_42406_, 3),  // main slot 12
                2, new ItemStack(Items.f_42383_),      // hotbar slot 2
                39, new ItemStack(Items.f_42468_),     // head
                36, new ItemStack(Items.f_42471_),     // feet
                40, new ItemStack(Items.f_42740_)));   // the offhand
        GraveMenu m = open(h, graves, p, g);

        h.m_246336_(slotOf(m, new ItemStack(Items.f_42406_)) == 3,
                "main slot 12 shows in the main rows: " + slotOf(m, new ItemStack(Items.f_42406_)));
        h.m_246336_(slotOf(m, new ItemStack(Items.f_42383_)) == 29,
                "hotbar slot 2 in the hotbar row: " + slotOf(m, new ItemStack(Items.f_42383_)));
        h.m_246336_(slotOf(m, new ItemStack(Items.f_42468_)) == 36
                        && slotOf(m, new ItemStack(Items.f_42471_)) == 39
                        && slotOf(m, new ItemStack(Items.f_42740_)) == 40,
                "helmet, boots and offhand in the armour row");
        // The bottom row holds the controls: by the message's order, 53 is Take all, 45 Close and
        // 49 the info paper, each checked by its item.
        h.m_246336_(m.m_38853_(53).m_7993_().m_150930_(Items.f_42304_)
                && m.m_38853_(45).m_7993_().m_150930_(Items.f_42313_)
                && m.m_38853_(49).m_7993_().m_150930_(Items.f_42516_),
                "Take all, Close and the info paper");

        // More than a page of different stacks: a second page appears.
        List<GraveContents.Entry> many = new ArrayList<>();
        // Fifty entries with an empty slot key plus one keyed to inventory slot 0 make 51 stacks,
        // more than the 45 grave slots of one page.
        for (int i = 0; i < 50; i++) {
            many.add(new GraveContents.Entry("", new ItemStack(Items.f_42594_)));
        }
        many.add(new GraveContents.Entry("inv:0", new ItemStack(Items.f_42398_)));
        // The grave is built directly, with many.size() as its stack count and the encoded
        // contents as its data, and stored through local() rather than made by a death.
        Grave big = new Grave(UUID.randomUUID(), p.m_20148_(), "x", "",
                "minecraft:overworld", 0, 0, 0, false, 0L, 0L, 0L, 0, many.size(), 0L,
                new GraveContents(many, new CompoundTag()).encode());
        graves.local().addGrave(big).join();
        // Opened by id alone, with no dimension or position.
        GraveMenu bigMenu = graves.access().open(p, big.id(), false, null, null).join();
        // Entry 50, the one keyed inv:0, still lands at hotbar menu slot 27 (27 + 0) on the first
        // page, while the 51 stacks need two pages.
        h.m_246336_(bigMenu.pages() == 2 && bigMenu.entryAt(27) == 50,
                "51 stacks make two pages, the stick still at its hotbar place: " + bigMenu.pages());
        h.m_177412_();
    }

    // --- taking things -------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void clicking_a_stack_takes_it_to_its_slot_and_the_last_one_removes_the_grave_and_its_block(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // The apples in hotbar 4 show at menu 31 (27 + 4) and the emeralds in main 20 at menu 11
        // (20 - 9); slotOf finds them instead of hard-coding these.
        Grave g = die(h, graves, p, 3, 3, Map.of(
                4, new ItemStack(Items.f_42436_, 2),    // hotbar slot 4
                20, new ItemStack(Items.f_42616_, 7)));  // main slot 20
        // Kept from before any take, since the block at this place is checked after the last take.
        BlockPos at = new BlockPos(g.x(), g.y(), g.z());
        GraveMenu m = open(h, graves, p, g);

        // One click, and the apples are back in hotbar slot 4.
        m.m_150399_(slotOf(m, new ItemStack(Items.f_42436_)), 0, ClickType.PICKUP, p);
        // A PICKUP click on a grave slot moves the stack straight to its recorded slot with its
        // full count of 2.
        h.m_246336_(p.m_150109_().m_8020_(4).m_150930_(Items.f_42436_)
                        && p.m_150109_().m_8020_(4).m_41613_() == 2,
                "the apples are back in hotbar slot 4");
        // Read back from the store rather than the menu, so the written record is what is checked.
        Grave after = graves.local().grave(g.id()).join().orElseThrow();
        h.m_246336_(after.stacks() == 1 && m.contents().stacks() == 1,
                "the grave holds one stack now, and the screen shows it");
        // The cursor must stay empty: a take never passes through the carried stack.
        h.m_246336_(p.f_36096_.m_142621_().m_41619_(), "nothing on the cursor");

        // The last one shift-clicks, and the grave with its block is gone.
        m.m_150399_(slotOf(m, new ItemStack(Items.f_42616_)), 0, ClickType.QUICK_MOVE, p);
        // QUICK_MOVE sends the stack to its recorded slot just as PICKUP does.
        h.m_246336_(p.m_150109_().m_8020_(20).m_150930_(Items.f_42616_), "the emeralds back in slot 20");
        // A missing record also passes through orElse(true); a record that is kept must be empty.
        h.m_246336_(graves.local().grave(g.id()).join().map(Grave::empty).orElse(true),
                "the grave is empty (kept as a marker only)");
        h.m_246336_(h.m_177100_().m_8055_(at).m_60795_(), "and its block");
        // Once the last stack is gone the player is back on their own inventory menu.
        h.m_246336_(p.f_36096_ == p.f_36095_, "the screen closed");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void take_all_puts_things_back_where_they_were_and_leaves_what_does_not_fit(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // Helmet at 39, sword at hotbar 0, and two full stacks of 64 in main slots 5 and 6.
        Grave g = die(h, graves, p, 3, 3, Map.of(
                39, new ItemStack(Items.f_42472_),
                0, new ItemStack(Items.f_42388_),   // hotbar
                5, new ItemStack(Items.f_42415_, 64),
                6, new ItemStack(Items.f_42417_, 64)));
        // Every main slot taken but the sword's own.
        fillMain(p);
        // Slots 5 and 6 stay full of other items, so the diamonds and gold have no home to go to.
        p.m_150109_().m_6836_(0, ItemStack.f_41583_);   // the sword's own
        p.m_143403_(GameType.CREATIVE);

        GraveMenu m = open(h, graves, p, g);
        // Menu slot 53 is Take all.
        m.m_150399_(53, 0, ClickType.PICKUP, p);

        // What fit is back home.
        h.m_246336_(p.m_150109_().m_8020_(39).m_150930_(Items.f_42472_),
                "the helmet is worn again");
        // The sword goes home because its slot 0 was emptied.
        h.m_246336_(p.m_150109_().m_8020_(0).m_150930_(Items.f_42388_),
                "the sword in its hotbar slot");
        Grave left = graves.local().grave(g.id()).join().orElseThrow();

        // The two full stacks found no room and stay behind.
        List<String> kept = GraveContents.decode(left.data()).entries().stream()
                .map(e -> e.stack().m_41720_().toString() + "x" + e.stack().m_41613_()).toList();
        // Each remaining entry is rendered as item name, "x" and count, so both full stacks are
        // checked by one string each.
        h.m_246336_(left.stacks() == 2 && kept.contains("diamondx64") && kept.contains("gold_ingotx64"),
                "the diamonds and gold stay in the grave: " + kept);
        // Take all leaves the screen open while stacks remain, and the menu's contents match the
        // two left.
        h.m_246336_(p.f_36096_ == m && m.contents().stacks() == 2,
                "the screen stays open with the rest");

        // Make room and click once: the whole stack goes in.
        p.m_150109_().m_6836_(10, ItemStack.f_41583_);
        // Room worked out: slot 10 empty gives 64, slot 11 at 54 gives 10 more, 74 in all, enough
        // for the whole 64.
        p.m_150109_().m_6836_(11, new ItemStack(Items.f_42415_, 54)); // room for another 74
        m.m_150399_(slotOf(m, new ItemStack(Items.f_42415_)), 0, ClickType.PICKUP, p);
        Grave split = graves.local().grave(g.id()).join().orElseThrow();
        int diamondsLeft = GraveContents.decode(split.data()).entries().stream()
                .filter(e -> e.stack().m_150930_(Items.f_42415_))
                .mapToInt(e -> e.stack().m_41613_()).sum();
        // Expected total 54 + 64 = 118, with the diamond entries in the grave summing to 0, so no
        // remainder is left behind.
        h.m_246336_(p.m_150109_().m_18947_(Items.f_42415_) == 118 && diamondsLeft == 0,
                "with room for 74 the 64 go in, beside the 54 held: "
                        + p.m_150109_().m_18947_(Items.f_42415_) + ", left " + diamondsLeft);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void part_of_a_stack_is_taken_when_only_part_fits(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // 64 diamonds are recorded for slot 7, which fillMain then fills with other items, so
        // their home is taken.
        Grave g = die(h, graves, p, 3, 3, Map.of(7, new ItemStack(Items.f_42415_, 64)));
        fillMain(p);
        // Room for only ten more, beside the 54 in slot 3.
        p.m_150109_().m_6836_(3, new ItemStack(Items.f_42415_, 54));

        GraveMenu m = open(h, graves, p, g);
        // Only 10 fit: slot 3 goes from 54 to 64, so the entry shrinks from 64 to 54 and stays in
        // the grave.
        m.m_150399_(slotOf(m, new ItemStack(Items.f_42415_)), 0, ClickType.PICKUP, p);

        Grave left = graves.local().grave(g.id()).join().orElseThrow();
        // The grave has a single entry, so index 0 is the diamonds' remainder.
        int inGrave = GraveContents.decode(left.data()).entries().get(0).stack().m_41613_();
        h.m_246336_(p.m_150109_().m_8020_(3).m_41613_() == 64 && inGrave == 54,
                "10 taken, 54 stay: " + p.m_150109_().m_8020_(3).m_41613_() + " / " + inGrave);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_first_to_open_gets_the_xp_and_nobody_after(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // The death is set up by hand instead of through die, so the experience can be held
        // between recording the layout and the drops.
        h.m_177245_(new BlockPos(3, 0, 3), Blocks.f_50069_);
        BlockPos abs = h.m_177449_(new BlockPos(3, 1, 3));
        p.m_6027_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
        graves.recordLayout(p, h.m_177100_().m_269111_().m_268989_());
        // 35 points are held for the player before onDrops, and the grave made by it carries them.
        graves.holdXp(p, 35);
        Grave g = graves.onDrops(p, h.m_177100_().m_269111_().m_268989_(),
                new ArrayList<>(List.of(new ItemEntity(h.m_177100_(),
                        p.m_20185_(), p.m_20186_(), p.m_20189_(), new ItemStack(Items.f_42413_)))),
                System.currentTimeMillis());

        // The check measures the change in this field, not its absolute value.
        int before = p.f_36079_;
        GraveMenu m = open(h, graves, p, g);
        h.m_246336_(p.f_36079_ - before == 35, "the 35 points at the first opening: " + (p.f_36079_ - before));
        // Both the stored grave and the menu's copy must show 0, so a later opening cannot pay
        // again.
        h.m_246336_(graves.local().grave(g.id()).join().orElseThrow().xp() == 0
                && m.grave().xp() == 0, "the grave holds none now");

        p.m_6915_();
        // The second opening's menu is not needed; only the unchanged difference of 35 matters.
        open(h, graves, p, g);
        h.m_246336_(p.f_36079_ - before == 35, "and none at the second: " + (p.f_36079_ - before));
        h.m_177412_();
    }

    // --- nobody takes the same thing twice ------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void two_screens_never_take_the_same_stack_twice(GameTestHelper h) {
        GraveService graves = localService(h);
        // Private time 0 lets the second player open at once.
        graves.setPrivateMs(0L);
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        ServerPlayer other = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, owner, 3, 3,
                Map.of(1, new ItemStack(Items.f_42415_, 10), 2, new ItemStack(Items.f_42616_, 10)));
        other.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());

        GraveMenu a = open(h, graves, owner, g);
        // Both menus are open on the same grave at the same time.
        GraveMenu b = open(h, graves, other, g);
        // Both show the diamonds; the first click takes them and the other screen is told.
        int diamondSlot = slotOf(b, new ItemStack(Items.f_42415_));
        a.m_150399_(slotOf(a, new ItemStack(Items.f_42415_)), 0, ClickType.PICKUP, owner);
        // After the owner's take, b's slot that showed the diamonds reads as empty, so b saw the
        // change without any click of its own.
        h.m_246336_(b.entryAt(diamondSlot) < 0, "the other screen no longer shows the diamonds");
        // Clicking that now-empty slot must not take them again; the total of 10 across both
        // players shows only one take.
        b.m_150399_(diamondSlot, 0, ClickType.PICKUP, other);
        h.m_246336_(owner.m_150109_().m_18947_(Items.f_42415_) == 10
                        && other.m_150109_().m_18947_(Items.f_42415_) == 0,
                "ten diamonds in all");

        // A stale second take (the grave changed under it) takes nothing.
        Grave now = graves.local().grave(g.id()).join().orElseThrow();
        // The stored grave is rewritten through withContents with the same stack count and data
        // but 0 as the second argument, so b's view no longer matches the record.
        graves.local().updateGrave(now.withContents(now.stacks(), 0, now.data(), now.touchedAt())).join();
        int emeraldSlot = slotOf(b, new ItemStack(Items.f_42616_));
        // This click is refused because b's copy no longer matches what is stored.
        b.m_150399_(emeraldSlot, 0, ClickType.PICKUP, other);
        h.m_246336_(other.m_150109_().m_18947_(Items.f_42616_) == 0, "the stale click took nothing");
        h.m_246336_(graves.local().grave(g.id()).join().orElseThrow().stacks() == 1,
                "the emeralds are still in the grave");
        // The screen was shown the grave again; now it takes.
        b.m_150399_(emeraldSlot, 0, ClickType.PICKUP, other);
        // The same slot is clicked again after the refusal, and this time the emeralds arrive.
        h.m_246336_(other.m_150109_().m_18947_(Items.f_42616_) == 10,
                "the screen was shown the grave again, and the next click takes them");
        h.m_177412_();
    }

    // --- nothing goes in ------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void nothing_can_be_put_into_a_grave(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3, Map.of(0, new ItemStack(Items.f_42413_, 3)));
        // Five of an item in player slot 9, the stack a shift-click would try to move in.
        p.m_150109_().m_6836_(9, new ItemStack(Items.f_42329_, 5));
        GraveMenu m = open(h, graves, p, g);

        // Shift-clicking from the inventory moves nothing in.
        int ownSlot = -1;
        // Player slots start at menu index 54, after 45 grave slots and 9 control slots; the last
        // match wins.
        for (int i = 54; i < m.f_38839_.size(); i++) {
            if (m.m_38853_(i).m_7993_().m_150930_(Items.f_42329_)) ownSlot = i;
        }
        // quickMove from the player's side returns an empty stack and leaves the source slot as it
        // was.
        h.m_246336_(m.m_7648_(p, ownSlot).m_41619_()
                        && m.m_38853_(ownSlot).m_7993_().m_150930_(Items.f_42329_),
                "shift-click from the inventory moves nothing in");
        // Dragging is refused over grave slot 10 but allowed over the player's own slot.
        h.m_246336_(!m.m_5622_(m.m_38853_(10)) && m.m_5622_(m.m_38853_(ownSlot)),
                "no dragging into the grave");

        // A click on a grave slot with something on the cursor does nothing.
        m.m_142503_(new ItemStack(Items.f_41905_, 4));
        // Menu slot 10 is an empty grave slot, since the grave's one stack sits in hotbar row slot
        // 27.
        m.m_150399_(10, 0, ClickType.PICKUP, p);
        h.m_246336_(m.m_142621_().m_150930_(Items.f_41905_) && m.m_142621_().m_41613_() == 4,
                "the stone stays on the cursor");
        h.m_246336_(graves.local().grave(g.id()).join().orElseThrow().stacks() == 1
                && m.entryAt(10) < 0, "and the grave is unchanged");
        // The cursor is cleared so the stone is not left carried after the test.
        m.m_142503_(ItemStack.f_41583_);
        h.m_177412_();
    }

    // --- the other side: leaving, another player's grave ----------------------

    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public static void a_player_who_leaves_while_the_store_answers_finds_it_in_a_grave_of_theirs(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        // hold decides whether updateGrave calls are delayed; while it is true they wait for gate.
        AtomicBoolean hold = new AtomicBoolean(false);
        CompletableFuture<Void> gate = new CompletableFuture<>();
        // The hook answers only updateGrave while hold is set, chaining the real call after gate
        // completes; for every other call it returns null.
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), GiveTests.hooked(memory,
                (m, args, real) -> m.equals("updateGrave") && hold.get() ? gate.thenCompose(v -> (CompletableFuture<?>) real.get()) : null), HUB);
        // Unlike localService, the supplier hands over the SyncService, and the first step waits
        // for the grave to move from the world store into memory.
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> sync, 2);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3,
                Map.of(0, new ItemStack(Items.f_42415_, 9), 1, new ItemStack(Items.f_42616_, 9)));

        // A one-element array lets the steps share the menu, since lambdas may only capture
        // effectively final locals.
        final GraveMenu[] m = new GraveMenu[1];
        // The steps run in order: wait for the grave to be in memory and out of the world store,
        // then open and click, then look for the new grave, then check the inventory.
        h.m_177425_()
          .m_177552_(() -> h.m_246336_(memory.graveCount() == 1 && graves.local().size() == 0,
                  "the grave reached the database"))
          .m_177562_(() -> {
              // The menu opens on the database's store; then the write of
              // this take is held and the player leaves.
              h.m_246336_(graves.storeFor(g.id()) != null, "it can be opened now");
              // Opened by id only, on the store that storeFor reports.
              m[0] = graves.access().open(p, g.id(), false, null, null).join();
              h.m_246336_(m[0] != null, "opened");
              // Set only after opening, so the open itself is not held.
              hold.set(true);
              m[0].m_150399_(slotOf(m[0], new ItemStack(Items.f_42415_)), 0, ClickType.PICKUP, p);
              // busy stays true while the held write is pending.
              h.m_246336_(m[0].busy(), "the take is being written");
              // A click while it is written waits for the answer.
              m[0].m_150399_(slotOf(m[0], new ItemStack(Items.f_42616_)), 0, ClickType.PICKUP, p);
              // A click during the pending write adds nothing to the inventory.
              h.m_246336_(p.m_150109_().m_18947_(Items.f_42616_) == 0, "a click while it is written waits");
              // The player leaves before the write is released, so the finished take has no online
              // player to go to.
              p.m_9231_();
              hold.set(false);
              // Completing gate lets the held updateGrave run.
              gate.complete(null);
          })
          .m_177552_(() -> {
              // The diamonds went into a new grave of theirs.
              var mine = memory.graves(p.m_20148_()).join();
              // The original grave's id is skipped, so only graves made afterwards count; their
              // decoded diamond entries are summed.
              int diamonds = mine.stream().filter(x -> !x.id().equals(g.id()))
                      .flatMap(x -> GraveContents.decode(x.data()).entries().stream())
                      .filter(e -> e.stack().m_150930_(Items.f_42415_))
                      .mapToInt(e -> e.stack().m_41613_()).sum();
              // All 9 diamonds must sit in such a grave.
              h.m_246336_(diamonds == 9, "the diamonds wait in a new grave of theirs: " + diamonds);
          })
          .m_177562_(() -> h.m_246336_(p.m_150109_().m_18947_(Items.f_42415_) == 0,
                  "and never into the gone player's inventory"))
          .m_177543_();
    }

    /** While the save of a death is not in the database yet, the grave is
     *  not opened, not even by its owner. */
    @GameTest(m_177046_ = EMPTY)
    public static void a_grave_still_being_saved_is_not_opened(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        // Every saveWithGraves call fails with an SQLException, so the death's grave never reaches
        // the database.
        SyncService sync = new SyncService(h.m_177100_().m_7654_(), GiveTests.hooked(memory,
                (m, args, real) -> m.equals("saveWithGraves")
                        ? CompletableFuture.failedFuture(
                        new SQLException("test: the database is down")) : null), HUB);
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), new WorldGraveStore(), () -> sync, 2);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3, Map.of(0, new ItemStack(Items.f_42415_, 9)));

        // On its way to the database and not there yet.
        h.m_246336_(graves.storeFor(g.id()) == null, "on its way, not in the database");
        // Even the owner gets null and no screen while storeFor is still null.
        h.m_246336_(graves.access().open(p, g.id(), false, null, null).join() == null
                        && p.f_36096_ == p.f_36095_,
                "refused until it is in the database");
        h.m_177412_();
    }

    /** The block of a grave that is gone goes on a right-click, and a grave
     *  opens even when the click was already cancelled by a claim. */
    @GameTest(m_177046_ = EMPTY)
    public static void an_empty_graves_block_goes_on_a_right_click_and_a_claim_never_stops_one(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // A free spot at (1, 1, 1), away from the real grave made at (5, 5).
        BlockPos stray = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_177245_(new BlockPos(1, 0, 1), Blocks.f_50069_);
        // A block of a grave that no store knows.
        GraveService.placeBlock(h.m_177100_(), stray, Direction.NORTH,
                UUID.randomUUID(), p.m_20148_(), "Gone", 0L, 0L);

        Grave g = die(h, graves, p, 5, 5, Map.of(0, new ItemStack(Items.f_42413_, 2)));

        // swapActive makes this service the active one and returns the former one, which the
        // finally block puts back.
        GraveService before = GraveService.swapActive(graves);
        try {
            p.m_6027_(stray.m_123341_() + 0.5, stray.m_123342_(), stray.m_123343_() + 0.5);
            var click = new PlayerInteractEvent.RightClickBlock(
                    p, InteractionHand.MAIN_HAND, stray,
                    new BlockHitResult(Vec3.m_82512_(stray), Direction.UP, stray, false));
            // Posting on the Forge bus runs the registered right-click handling as a real click
            // would.
            MinecraftForge.EVENT_BUS.post(click);
            // The block of a grave that no store knows is removed by the click.
            h.m_246336_(h.m_177100_().m_8055_(stray).m_60795_(),
                    "the block of a grave that is gone goes too");

            // Now a grave the player has, clicked after a claim cancelled it.
            BlockPos at = new BlockPos(g.x(), g.y(), g.z());
            p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            var own = new PlayerInteractEvent.RightClickBlock(
                    p, InteractionHand.MAIN_HAND, at,
                    new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false));
            // The event is cancelled before posting, so the grave must open in spite of it.
            own.setCanceled(true); // as a claim would
            MinecraftForge.EVENT_BUS.post(own);
            h.m_246336_(p.f_36096_ instanceof GraveMenu m && m.grave().id().equals(g.id()),
                    "the grave opens anyway");
            // The event stays cancelled, with SUCCESS as its result, so the click does nothing
            // further.
            h.m_246336_(own.isCanceled()
                            && own.getCancellationResult() == InteractionResult.SUCCESS,
                    "and nothing else happens with the click");
            p.m_6915_();
        } finally {
            // Runs even when a check throws, so this service never stays active after the test.
            GraveService.swapActive(before);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_screen_closes_when_the_player_walks_away_from_the_grave(GameTestHelper h) {
        GraveService graves = localService(h);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        Grave g = die(h, graves, p, 3, 3, Map.of(0, new ItemStack(Items.f_42413_, 2)));
        GraveMenu m = open(h, graves, p, g);
        h.m_246336_(m.m_6875_(p), "open beside it");

        // Moves the player 12 blocks along x only.
        p.m_6027_(p.m_20185_() + 12.0, p.m_20186_(), p.m_20189_());
        h.m_246336_(!m.m_6875_(p), "not 12 blocks away");
        // Also checks that the grave block is registered.
        h.m_246336_(GraveRegistry.GRAVE.get() != null, "the block is registered");
        h.m_177412_();
    }

    // --- backpacks ---------------------------------------------------------

    /** The packed contents a grave takes: those of the stack's own uuid and
     *  of the packs inside them, and never of one left behind. */
    @GameTest(m_177046_ = EMPTY)
    public static void backpacks_take_their_own_contents_and_the_ones_inside_them(GameTestHelper h) {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID c = UUID.randomUUID();
        // a is the stack taken, b rides in a, c is elsewhere.
        ItemStack pack = new ItemStack(Items.f_42009_);
        // The taken pack points at a through its "contentsUuid" tag.
        pack.m_41784_().m_128362_("contentsUuid", a);
        ListTag packs = new ListTag();
        CompoundTag inner = new CompoundTag();
        // a's stored contents carry a tag pointing at b, which is how b rides inside a.
        inner.m_128362_("contentsUuid", b);
        // The pack list holds a, b and c, but nothing reachable from the stack refers to c.
        packs.add(entry(a, inner));
        packs.add(entry(b, new CompoundTag()));
        packs.add(entry(c, new CompoundTag()));

        // Only the stacks passed in and the pack list decide the result.
        ListTag chosen = packsFor(List.of(pack), packs);
        // Each chosen tag is read back by its "Uuid" key.
        List<UUID> ids = chosen.stream()
                .map(t -> ((CompoundTag) t).m_128342_("Uuid")).toList();
        // A size of 2 also rules out any id being chosen twice.
        h.m_246336_(ids.size() == 2 && ids.contains(a) && ids.contains(b),
                "a and the one inside it, not c: " + ids);
        h.m_177412_();
    }

    /**
     * Builds one pack list entry in the shape {Uuid, Contents: {Inner: contents}}, the shape this
     * test feeds to packsFor.
     */
    private static CompoundTag entry(UUID id, CompoundTag contents) {
        CompoundTag e = new CompoundTag();
        e.m_128362_("Uuid", id);
        CompoundTag wrap = new CompoundTag();
        wrap.m_128365_("Inner", contents);
        e.m_128365_("Contents", wrap);
        return e;
    }

    /**
     * Calls GraveAccess's non-public static packsFor by reflection; null is the receiver because
     * the method is static.
     */
    private static ListTag packsFor(List<ItemStack> stacks, ListTag packs) {
        try {
            Method m = GraveAccess.class.getDeclaredMethod(
                    "packsFor", Collection.class, ListTag.class);
            m.setAccessible(true);
            return (ListTag) m.invoke(null, stacks, packs);
        } catch (ReflectiveOperationException e) {
            // Any lookup or call failure, such as a changed signature, surfaces as an
            // IllegalStateException and fails the test.
            throw new IllegalStateException(e);
        }
    }
}
