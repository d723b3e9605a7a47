/*
 * Game tests for the totem rule, run against a mock server player and, for the restore and
 * lifecycle tests, a SyncService backed by an in-memory store. The capture test reads the saved
 * "inventory" NBT directly to show that live totems are left out while spent ones are kept. The
 * restore tests save a snapshot, change what the player holds, restore, and then count live
 * totems, check slot contents and compare instance ids. Events is registered on the Forge bus for
 * the length of a test and unregistered in a finally block, so its lists only see that test's
 * saves and restores.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent;
import com.tortavik.bsp_inventorysync.api.event.InventorySavedEvent;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.data.ItemCodec;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Game tests for the totem rule through {@link SyncService}, on a player, with totem detection done by
 * {@link BspCore#isLiveTotem} against BSP-Core's registered shatter_totem item.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class TotemRuleTests {

    private static final String EMPTY = "empty";
    private static final String HUB = "hub";

    static ItemStack totem(GameTestHelper helper) {
        // A missing registration can come back as null or as the default air item, so the check
        // that follows rejects both before any totem is built.
        Item totemItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation("bsp_core:shatter_totem"));
        helper.m_246336_(totemItem != null && totemItem != Items.f_41852_, "BSP-Core's shatter_totem item is registered");
        ItemStack stack = new ItemStack(totemItem);
        // A random Instance UUID gives each totem its own identity; the restore test uses it to
        // tell the player's own totems apart from copies.
        stack.m_41784_().m_128362_("Instance", UUID.randomUUID());
        return stack;
    }

    static ItemStack spentTotem(GameTestHelper helper) {
        // The whole tag of a live totem is replaced below, so the Instance id is gone and only a
        // fresh TotemId and Spent=true remain; the first test asserts that BspCore does not count
        // this stack as live.
        ItemStack stack = totem(helper);
        CompoundTag fresh = new CompoundTag();
        fresh.m_128362_("TotemId", UUID.randomUUID());
        fresh.m_128379_("Spent", true);
        stack.m_41751_(fresh);
        return stack;
    }

    /**
     * Counts live totems across every container slot, off-hand included, plus the stack on the
     * cursor, which lies outside the inventory container.
     */
    static int liveTotems(ServerPlayer player) {
        int n = 0;
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (BspCore.isLiveTotem(inv.m_8020_(i))) n++;
        }
        return n + (BspCore.isLiveTotem(player.f_36096_.m_142621_()) ? 1 : 0);
    }

    /** Collects both events for the duration of a test so they can be asserted on, in order. */
    static final class Events {
        /**
         * Events are appended in the order they are posted, so index 0 is the first save or
         * restore of the test.
         */
        final List<InventorySavedEvent> saved = new java.util.ArrayList<>();
        final List<InventoryRestoredEvent> restored = new java.util.ArrayList<>();

        @SubscribeEvent
        public void onSaved(InventorySavedEvent e) {
            this.saved.add(e);
        }

        @SubscribeEvent
        public void onRestored(InventoryRestoredEvent e) {
            this.restored.add(e);
        }
    }

    // --- The rule: a live totem never reaches a snapshot, a spent one does. ------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void a_live_totem_is_never_in_a_snapshot_but_a_spent_one_is(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);

        // Checks the premises before the real test: a fresh totem is live, a spent one is not, and
        // plain dirt is not. BspCore.sources() is added to the message to help diagnose a failure.
        helper.m_246336_(BspCore.isLiveTotem(totem(helper)) && !BspCore.isLiveTotem(spentTotem(helper))
                        && !BspCore.isLiveTotem(new ItemStack(Items.f_42329_)),
                "the rule: " + BspCore.sources());

        Inventory inv = player.m_150109_();
        // The player holds dirt in 0, live totems in 3, 40 and on the cursor, and a spent husk in
        // 7, so only slots 0 and 7 should reach the snapshot.
        inv.m_6836_(0, new ItemStack(Items.f_42329_));
        inv.m_6836_(3, totem(helper));
        inv.m_6836_(7, spentTotem(helper));
        inv.m_6836_(40, totem(helper)); // off-hand
        player.f_36096_.m_142503_(totem(helper)); // cursor

        CompoundTag snapshot = PlayerSnapshotCodec.capture(player);
        CompoundTag items = PlayerSnapshotCodec.module(snapshot, "inventory");
        // Type 10 is the NBT compound tag id, so each list entry is one slot record holding "Slot"
        // and "Item".
        net.minecraft.nbt.ListTag saved = items.m_128437_("Items", 10);
        List<Integer> slots = new java.util.ArrayList<>();
        // Slots are collected in list order, so comparing with List.of(0, 7) also checks that the
        // entries come in ascending slot order.
        for (Tag tag : saved) slots.add(((CompoundTag) tag).m_128451_("Slot"));
        helper.m_246336_(slots.equals(List.of(0, 7)),
                "only the dirt and the spent husk are saved, got slots " + slots);
        helper.m_246336_(!items.m_128441_("Cursor"), "the totem on the cursor is not saved");

        for (Tag tag : saved) {
            ItemStack back = ItemCodec.load(((CompoundTag) tag).m_128469_("Item"));
            helper.m_246336_(!BspCore.isLiveTotem(back),
                    "no saved item is a live totem, found " + back + " " + back.m_41783_());
        }
        // Index 1 is the record for slot 7, per the slot list above; it must load as a non-live
        // stack and keep Spent=true in its stored tag.
        helper.m_246336_(!BspCore.isLiveTotem(ItemCodec.load(saved.m_128728_(1).m_128469_("Item")))
                        && saved.m_128728_(1).m_128469_("Item").m_128469_("tag").m_128471_("Spent"),
                "the husk is saved as a spent totem");

        // Capture must only read the player: the totems in slot 3, in the off-hand and on the
        // cursor give the expected count of 3.
        helper.m_246336_(liveTotems(player) == 3, "taking the snapshot did not touch the player's totems");
        helper.m_177412_();
    }

    // --- Restore: the held totem survives, whatever the snapshot says. ---------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void a_totem_handed_back_during_login_survives_the_restore(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        SyncService sync = new SyncService(helper.m_177100_().m_7654_(), new MemoryStore(() -> 42L), HUB);
        Events events = new Events();
        MinecraftForge.EVENT_BUS.register(events);
        try {
            // Save what they actually have.
            Inventory inv = player.m_150109_();
            inv.m_6836_(0, new ItemStack(Items.f_42329_, 5));
            inv.m_6836_(1, new ItemStack(Items.f_41905_, 9));
            // The selected hand slot is set to 0 before saving, so the snapshot records a known
            // hand slot.
            inv.f_35977_ = 0;
            // join blocks until the asynchronous save finishes; this is the first save for this
            // player, so the version is expected to be 1.
            Snapshot saved = sync.save(player, SaveCause.TRANSFER).join();
            helper.m_246336_(saved.version() == 1 && saved.cause() == SaveCause.TRANSFER, "saved as version 1: " + saved);

            // Then the player holds two totems, each with its own instance id, before the restore.
            inv.m_6211_();
            ItemStack first = totem(helper);
            ItemStack second = totem(helper);
            // Copies go into the slots while the originals keep their Instance ids for the
            // identity check further down.
            inv.m_6836_(0, first.m_41777_());
            inv.m_6836_(5, second.m_41777_());
            helper.m_246336_(liveTotems(player) == 2, "two totems before the restore");

            SyncService.Restored restored = sync.restore(player, saved, false);

            helper.m_246336_(restored.totemsKept() == 2 && restored.modules().clean(),
                    "two totems kept, every module applied: " + restored);
            // The snapshot's own contents are applied too — only totems are preserved, not the whole inventory.
            helper.m_246336_(inv.m_8020_(0).m_150930_(Items.f_42329_) && inv.m_8020_(0).m_41613_() == 5
                            && inv.m_8020_(1).m_150930_(Items.f_41905_),
                    "the snapshot's items are back in their slots");
            // Both totems the player handed back are still theirs.
            helper.m_246336_(liveTotems(player) == 2, "both totems are still with the player, got " + liveTotems(player));
            // The snapshot left slot 5 empty, so after the restore it may hold only a kept totem
            // or nothing at all.
            helper.m_246336_(inv.m_8020_(5).m_41619_() || BspCore.isLiveTotem(inv.m_8020_(5)),
                    "slot 5 holds a totem or nothing, never a stale item");
            // And they are the *same* totems (by instance), not copies of them.
            List<UUID> instances = new java.util.ArrayList<>();
            for (int i = 0; i < inv.m_6643_(); i++) {
                if (BspCore.isLiveTotem(inv.m_8020_(i))) instances.add(inv.m_8020_(i).m_41783_().m_128342_("Instance"));
            }
            helper.m_246336_(instances.contains(first.m_41783_().m_128342_("Instance"))
                            && instances.contains(second.m_41783_().m_128342_("Instance")),
                    "the very same totems, not copies: " + instances);

            // And the restored event fired, with the content.
            helper.m_246336_(events.restored.size() == 1, "one InventoryRestoredEvent, got " + events.restored.size());
            InventoryRestoredEvent e = events.restored.get(0);
            // The event must carry version 1 from the save, HUB as its source, no fallback and no
            // failed modules, and report the same kept count as the return value.
            helper.m_246336_(e.getEntity() == player && e.getVersion() == 1 && e.getSourceServer().equals(HUB)
                            && !e.isFallback() && e.getFailedModules().isEmpty() && e.getTotemsKept() == 2,
                    "event content");
        } finally {
            // Unregistering in finally keeps this listener from collecting events in later tests,
            // even when an assertion above throws.
            MinecraftForge.EVENT_BUS.unregister(events);
        }
        helper.m_177412_();
    }

    /**
     * The snapshot has dirt in slot 0 and saves 2 as the selected slot while that slot is empty.
     * The player then holds a totem in slot 0, which the restore gives back to dirt, so the kept
     * totem has to move. It is expected in slot 2, the restored hand slot, which shows the
     * selected slot is applied before totems are handed back.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_kept_totem_goes_to_the_hand_slot_when_the_snapshot_leaves_it_free(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        SyncService sync = new SyncService(helper.m_177100_().m_7654_(), new MemoryStore(), HUB);

        // Saved with the selected hand slot (2) empty.
        Inventory inv = player.m_150109_();
        inv.m_6836_(0, new ItemStack(Items.f_42329_));
        inv.f_35977_ = 2;
        Snapshot saved = sync.save(player, SaveCause.LOGOUT).join();

        inv.m_6211_();
        inv.f_35977_ = 0;
        inv.m_6836_(0, totem(helper));

        SyncService.Restored restored = sync.restore(player, saved, false);

        helper.m_246336_(restored.totemsKept() == 1, "one totem kept");
        helper.m_246336_(inv.f_35977_ == 2, "selected slot restored first");
        helper.m_246336_(BspCore.isLiveTotem(inv.m_8020_(2)),
                "the totem went to the restored hand slot (BSP-Core's giveBack rule), inventory: "
                        + inv.m_8020_(0) + ", " + inv.m_8020_(2));
        // The totem did not claim slot 0; the snapshot's content wins there and the totem moves.
        helper.m_246336_(inv.m_8020_(0).m_150930_(Items.f_42329_), "the snapshot's dirt is back in slot 0");
        // A count of exactly 1 shows the totem was moved rather than copied into slot 2.
        helper.m_246336_(liveTotems(player) == 1, "no duplicate");
        helper.m_177412_();
    }

    // --- A full inventory fills up, but never loses the totem. -----------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void a_restore_into_a_full_inventory_keeps_every_totem_and_drops_what_they_displace(
            GameTestHelper helper) {
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        Vec3 start = helper.m_177227_(new Vec3(1.5, 2.0, 1.5));
        player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0f, 0.0f);
        // The box reaches 4 blocks in every direction around the player, to find displaced drops
        // and to remove them afterwards.
        AABB around = new AABB(start, start).m_82400_(4.0);
        SyncService sync = new SyncService(helper.m_177100_().m_7654_(), new MemoryStore(), HUB);

        // A snapshot with every main inventory slot full.
        Inventory inv = player.m_150109_();
        // Every slot of the main item list is filled with 64 cobblestone before saving, so the
        // snapshot leaves no free main slot for a totem.
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            inv.m_6836_(i, new ItemStack(Items.f_42594_, 64));
        }
        inv.f_35977_ = 0;
        Snapshot saved = sync.save(player, SaveCause.LOGOUT).join();

        inv.m_6211_();

        // Two totems the player holds. There is no room for either, so each displaces a stack onto the ground.
        net.minecraft.world.item.Item itemTotem = totem(helper).m_41720_();
        ItemStack bare = new ItemStack(itemTotem); // carries no instance, yet still counts as a live totem
        // This checks that BspCore counts a totem as live from its item alone, since the bare
        // stack carries no Instance tag.
        helper.m_246336_(BspCore.isLiveTotem(bare), "a totem without an identity is live: " + BspCore.sources());
        inv.m_6836_(0, totem(helper));
        inv.m_6836_(1, bare);
        try {
            SyncService.Restored restored = sync.restore(player, saved, false);

            // The totems are in, and what made room is on the ground rather than gone.
            helper.m_246336_(restored.totemsKept() == 2, "both totems kept: " + restored);
            helper.m_246336_(liveTotems(player) == 2,
                    "both totems are still with the player, got " + liveTotems(player));
            // With the 36 main slots full and two totems placed, two stacks are displaced: 36 − 2
            // = 34 stacks of 64 remain.
            helper.m_246336_(inv.m_18947_(Items.f_42594_) == 64 * 34,
                    "two stacks made room for them: " + inv.m_18947_(Items.f_42594_));

            List<net.minecraft.world.entity.item.ItemEntity> dropped =
                    helper.m_177100_().m_45976_(net.minecraft.world.entity.item.ItemEntity.class, around);
            int droppedCobble = dropped.stream().filter(e -> e.m_32055_().m_150930_(Items.f_42594_))
                    .mapToInt(e -> e.m_32055_().m_41613_()).sum();
            // The two displaced stacks, 2 × 64 = 128 cobblestone, must be found as item entities
            // near the player.
            helper.m_246336_(droppedCobble == 64 * 2, "the displaced stacks are on the ground, nothing lost: " + dropped);
            // None of the totems was dropped as an item.
            helper.m_246336_(dropped.stream().noneMatch(e -> e.m_32055_().m_150930_(itemTotem)),
                    "no totem was dropped: " + dropped);
        } finally {
            // Leave the environment clean: remove whatever this test put on the ground.
            helper.m_177100_().m_45976_(net.minecraft.world.entity.item.ItemEntity.class, around)
                    .forEach(net.minecraft.world.entity.Entity::m_146870_);
        }
        helper.m_177412_();
    }

    // --- Lifecycle: the saved event and restoreLatest. ---------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void save_posts_the_saved_event_and_restore_latest_round_trips(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        MemoryStore store = new MemoryStore(() -> 7L);
        SyncService sync = new SyncService(helper.m_177100_().m_7654_(), store, HUB);
        Events events = new Events();
        MinecraftForge.EVENT_BUS.register(events);
        try {
            player.m_150109_().m_6836_(4, new ItemStack(Items.f_42417_, 3));
            // First save, with 3 items in slot 4; it is expected as version 1 with cause AUTOSAVE.
            sync.save(player, SaveCause.AUTOSAVE).join();

            player.m_150109_().m_6836_(4, new ItemStack(Items.f_42417_, 8));
            // Second save, with the count raised to 8; it is expected as version 2, which lets
            // restoreLatest be checked by the count.
            sync.save(player, SaveCause.LOGOUT).join();

            helper.m_246336_(events.saved.size() == 2, "two InventorySavedEvents, got " + events.saved.size());
            InventorySavedEvent first = events.saved.get(0);
            InventorySavedEvent second = events.saved.get(1);
            // The byte size is only required to exceed 20, which shows a non-trivial payload was
            // written without fixing its exact size.
            helper.m_246336_(first.getVersion() == 1 && first.getCause() == SaveCause.AUTOSAVE
                            && first.getPlayer().equals(player.m_20148_()) && first.getServerId().equals(HUB)
                            && first.getBytes() > 20,
                    "first event: v" + first.getVersion() + " " + first.getCause() + " " + first.getBytes() + " bytes");
            helper.m_246336_(second.getVersion() == 2 && second.getCause() == SaveCause.LOGOUT
                    && second.getPlayerName().equals(player.m_36316_().getName()), "second event");

            // The store keeps both versions rather than overwriting, so the history has two
            // entries.
            List<Snapshot> history = store.history(player.m_20148_()).join();
            helper.m_246336_(history.size() == 2, "two snapshots in the store");

            // restoreLatest picks the newest version.
            player.m_150109_().m_6211_();
            Optional<SyncService.Restored> restored = sync.restoreLatest(player).join();
            helper.m_246336_(restored.isPresent() && restored.get().version() == 2, "the newest snapshot was applied: " + restored);
            helper.m_246336_(player.m_150109_().m_8020_(4).m_41613_() == 8, "with the newest count, got " + player.m_150109_().m_8020_(4));
            helper.m_246336_(events.restored.size() == 1 && events.restored.get(0).getVersion() == 2,
                    "one restored event for version 2");

            // A player with no snapshot gets nothing applied and keeps what they have.
            ServerPlayer fresh = TestPlayers.mockServerPlayer(helper);
            fresh.m_150109_().m_6836_(0, new ItemStack(Items.f_42406_));
            Optional<SyncService.Restored> none = sync.restoreLatest(fresh).join();
            helper.m_246336_(none.isEmpty(), "a player with no snapshot gets nothing applied");
            helper.m_246336_(fresh.m_150109_().m_8020_(0).m_150930_(Items.f_42406_), "and keeps what they have");
            // Even with no snapshot, a restored event for the fresh player is expected, with
            // version 0 as its marker.
            helper.m_246336_(events.restored.size() == 2 && events.restored.get(1).getVersion() == 0
                            && events.restored.get(1).getEntity() == fresh,
                    "the event still fires with version 0 so BSP-Core's deliveries run");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(events);
        }
        helper.m_177412_();
    }
}
