/*
 * Game tests for the give flow. Each test builds a MemoryStore, one or more GiveService instances
 * keyed by a server id, and mock players. It then drives gives, menu clicks, closes, logouts and
 * arrivals, and checks three things: the item count in the inventory, the store's waiting rows and
 * the declined flag. Several services can share one store, which is how a gift queued on the hub
 * is picked up on pvp and how a stored Cancel reaches every server. The later tests wrap the store
 * in a reflective proxy whose hook can fail or hold back a chosen store method, so partial
 * failures and races with a logout or a close can be replayed step by step.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.give.Gifts;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.give.WaitingMenu;
import com.tortavik.bsp_inventorysync.storage.Give;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.ArrivalPolicy;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * GameTestHolder registers the GameTest methods under the mod's namespace.
 * PrefixGameTestTemplate(false) keeps the template name EMPTY from being prefixed with the class
 * name.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GiveTests {

    /**
     * Template that each test here names in its GameTest annotation.
     */
    private static final String EMPTY = "empty";
    /**
     * Server ids. One service is built per id, and a player's presence in the store is recorded
     * against one of them.
     */
    private static final String HUB = "hub";
    private static final String PVP = "pvp";

    /**
     * Builds a service on the test's running server with the given store and server id, passing
     * the same 5000L to every service. Services built on one store share its rows and extras, so a
     * row written by one id is seen by another.
     */
    private static GiveService service(GameTestHelper h, MemoryStore store, String serverId) {
        return new GiveService(h.m_177100_().m_7654_(), store, serverId, 5000L);
    }

    /**
     * Puts a fresh stack of the item, sized by item.m_41459_(), into each index from 0 to 35,
     * replacing what was there. Tests use it to leave no room, then free chosen indexes to make
     * exactly that much room.
     */
    private static void fill(ServerPlayer p, Item item) {
        for (int i = 0; i < 36; i++) {
            p.m_150109_().m_6836_(i, new ItemStack(item, item.m_41459_()));
        }
    }

    /**
     * Counts the item across the whole inventory through m_18947_, so a check does not depend on
     * which index a handed stack landed in.
     */
    private static int count(ServerPlayer p, Item item) {
        return p.m_150109_().m_18947_(item);
    }

    /**
     * Blocks on the store's waiting rows for this one id. An empty list means nothing is left to
     * hand over.
     */
    private static List<Give> waiting(MemoryStore store, UUID id) {
        return store.gives(List.of(id)).join();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_player_here_with_room_gets_it_all_at_once(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        GiveService hub = service(h, store, HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // The player object is passed with its own id, so the service can hand over in place. With
        // room for all 130, the result must report 130 handed and 0 waiting, and no row may be
        // written.
        GiveService.Result r = hub.give(p, p.m_20148_(), new ItemStack(Items.f_42415_), 130, "Admin").join();
        h.m_246336_(r.handed() == 130 && r.waiting() == 0, "all handed over: " + r);
        h.m_246336_(count(p, Items.f_42415_) == 130, "in the inventory: " + count(p, Items.f_42415_));
        h.m_246336_(waiting(store, p.m_20148_()).isEmpty(), "nothing waits");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_full_inventory_keeps_the_rest_waiting_and_creative_mode_never_deletes_it(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        GiveService hub = service(h, store, HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // Creative mode is set first, so the test shows that the leftover is stored as rows in
        // that mode too rather than being lost.
        p.m_143403_(GameType.CREATIVE);
        // Room for four more on the stack that is already there.
        fill(p, Items.f_42329_);
        // Index 0 gets a stack of 60 of the given item in place of the filler.
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 60));
        // 70 are asked for: 4 fit, and 70 - 4 = 66 are left over, which the result and the rows
        // must both add up to.
        GiveService.Result r = hub.give(p, p.m_20148_(), new ItemStack(Items.f_42415_), 70, "Admin").join();
        h.m_246336_(r.handed() == 4 && r.waiting() == 66, "4 fitted on the diamond stack, 66 wait: " + r);
        h.m_246336_(r.where().equals("waiting until they make room"), "where: " + r.where());
        List<Give> rows = waiting(store, p.m_20148_());
        // The 66 are split across two rows. decode turns each row back into a stack so their
        // counts can be summed.
        h.m_246336_(rows.size() == 2
                && rows.stream().mapToInt(g -> GiveService.decode(g).m_41613_()).sum() == 66,
                "66 waiting in two rows: " + rows.size());
        // With rows left and the player present, the give opens a WaitingMenu on f_36096_ holding
        // both rows.
        h.m_246336_(p.f_36096_ instanceof WaitingMenu w && w.rows().size() == 2,
                "the popup opened with both: " + p.f_36096_);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void deposit_hands_over_what_fits_and_closes_when_everything_is_in(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        GiveService hub = service(h, store, HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        fill(p, Items.f_42329_);
        // 128 are given with no free index, so nothing is handed and two rows open the menu.
        hub.give(p, p.m_20148_(), new ItemStack(Items.f_42616_), 128, "Admin").join();
        WaitingMenu menu = (WaitingMenu) p.f_36096_;
        h.m_246336_(menu.rows().size() == 2, "two stacks wait");
        // Index 26 is the Deposit button. Without a free index it must leave the menu, both rows
        // and the count untouched.
        menu.m_150399_(26, 0, ClickType.PICKUP, p); // there is no room
        h.m_246336_(p.f_36096_ == menu && menu.rows().size() == 2 && count(p, Items.f_42616_) == 0,
                "nothing moved without room");
        // Replacing index 5 with ItemStack.f_41583_ frees it, so the next Deposit can move one of
        // the two rows.
        p.m_150109_().m_6836_(5, ItemStack.f_41583_);
        menu.m_150399_(26, 0, ClickType.PICKUP, p);
        // After one row goes in, the menu stays open with the other row, and the store drops to
        // one row, so menu and store stay in step.
        h.m_246336_(count(p, Items.f_42616_) == 64 && menu.rows().size() == 1 && p.f_36096_ == menu,
                "one stack in, the popup stays with the other");
        h.m_246336_(waiting(store, p.m_20148_()).size() == 1, "and one row left in the store");
        // A second freed index lets the last row in. With nothing left, the menu goes back to
        // f_36095_, and that close must not be recorded as a Cancel.
        p.m_150109_().m_6836_(6, ItemStack.f_41583_);
        menu.m_150399_(26, 0, ClickType.PICKUP, p);
        h.m_246336_(count(p, Items.f_42616_) == 128 && waiting(store, p.m_20148_()).isEmpty(),
                "everything in, nothing waits");
        h.m_246336_(p.f_36096_ == p.f_36095_ && !hub.declined(p.m_20148_()),
                "closed, and not a Cancel");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_popup_shows_only_pictures_but_the_players_own_inventory_works(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        GiveService hub = service(h, store, HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        fill(p, Items.f_42329_);
        // 10 are given with no room, so one row waits in the menu.
        hub.give(p, p.m_20148_(), new ItemStack(Items.f_42616_), 10, "Admin").join();
        WaitingMenu menu = (WaitingMenu) p.f_36096_;
        // A waiting stack cannot be taken, and shift-clicking their own stack moves nothing into the popup.
        menu.m_150399_(0, 0, ClickType.PICKUP, p);
        // After clicking waiting index 0, the menu's m_142621_ stack must be empty and index 0
        // must still show the waiting item.
        h.m_246336_(menu.m_142621_().m_41619_() && menu.m_38853_(0).m_7993_().m_150930_(Items.f_42616_),
                "a waiting stack cannot be picked up");
        // The test takes 27 as the first menu index backed by the player's own inventory.
        int ownFirst = 27;
        // QUICK_MOVE on that index must leave the filler where it is and leave menu index 1 empty.
        menu.m_150399_(ownFirst, 0, ClickType.QUICK_MOVE, p);
        h.m_246336_(menu.m_38853_(ownFirst).m_7993_().m_150930_(Items.f_42329_) && menu.m_38853_(1).m_7993_().m_41619_(),
                "shift-click moves nothing into the popup");
        // Their own inventory is ordinary space: they can make room before depositing.
        menu.m_150399_(ownFirst, 0, ClickType.PICKUP, p);
        h.m_246336_(menu.m_142621_().m_150930_(Items.f_42329_) && menu.m_38853_(ownFirst).m_7993_().m_41619_(),
                "their own dirt is picked up");
        menu.m_150399_(-999, 0, ClickType.PICKUP, p);
        h.m_246336_(menu.m_142621_().m_41619_(), "and dropped: room made");
        menu.m_150399_(26, 0, ClickType.PICKUP, p);
        h.m_246336_(count(p, Items.f_42616_) == 10 && p.f_36096_ == p.f_36095_,
                "then Deposit puts the emeralds in");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void cancel_waits_for_the_next_join_and_a_server_switch_is_not_one(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        GiveService hub = service(h, store, HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        fill(p, Items.f_42329_); // no room, so the popup stays
        hub.give(p, p.m_20148_(), new ItemStack(Items.f_42616_), 5, "Admin").join();
        WaitingMenu menu = (WaitingMenu) p.f_36096_;
        // Clicking index 18 closes the menu and marks the player declined, both in this service
        // and as a give_declined extra in the shared store.
        menu.m_150399_(18, 0, ClickType.PICKUP, p); // Cancel
        h.m_246336_(p.f_36096_ == p.f_36095_ && hub.declined(p.m_20148_()), "closed and put off");
        h.m_246336_(store.extra("give_declined", p.m_20148_()).join().isPresent(),
                "the Cancel is in the store, for every server");
        // Even with room they are not asked again.
        p.m_150109_().m_6836_(3, ItemStack.f_41583_);
        // check hands over nothing and opens nothing while the player is declined, even though
        // index 3 was freed.
        hub.check(p).join();
        h.m_246336_(count(p, Items.f_42616_) == 0 && p.f_36096_ == p.f_36095_,
                "nothing handed over or asked while put off, even with room");
        // A server switch is not a join: the Cancel is kept.
        GiveService pvp = service(h, store, PVP);
        ServerPlayer there = TestPlayers.mockServerPlayer(h, p.m_20148_());
        fill(there, Items.f_42329_);
        // Passing false to arrived is the switch case. The stored Cancel is kept, so no menu opens
        // even though the inventory is full.
        pvp.arrived(there, false).join();
        h.m_246336_(pvp.declined(there.m_20148_()) && there.f_36096_ == there.f_36095_,
                "a switch keeps the Cancel");
        // After a logout, a join clears the Cancel and asks again.
        ServerPlayer later = TestPlayers.mockServerPlayer(h, p.m_20148_());
        fill(later, Items.f_42329_);
        // loggedOut runs before arrived(later, true), the join case. The join clears the Cancel in
        // the service and in the store, then asks again, and the full inventory keeps the menu
        // open.
        pvp.loggedOut(there.m_20148_());
        pvp.arrived(later, true).join();
        h.m_246336_(!pvp.declined(later.m_20148_())
                        && store.extra("give_declined", later.m_20148_()).join().isEmpty(),
                "a join clears it");
        h.m_246336_(later.f_36096_ instanceof WaitingMenu, "and asks again");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void escape_counts_as_cancel_but_a_logout_does_not(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        GiveService hub = service(h, store, HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        fill(p, Items.f_42329_);
        hub.give(p, p.m_20148_(), new ItemStack(Items.f_42616_), 5, "Admin").join();
        // The m_6915_ call stands for Esc; with rows still waiting it must mark the player
        // declined.
        p.m_6915_();
        h.m_246336_(hub.declined(p.m_20148_()), "Esc is a Cancel");
        // A logout closes the menu too, and must not put them off.
        ServerPlayer q = TestPlayers.mockServerPlayer(h);
        fill(q, Items.f_42329_);
        hub.give(q, q.m_20148_(), new ItemStack(Items.f_42616_), 5, "Admin").join();
        h.m_246336_(q.f_36096_ instanceof WaitingMenu, "asked");
        // The order matters: m_9231_ runs before the same m_6915_, and with it first the close
        // must not be a Cancel, while the single row stays in the store.
        q.m_9231_();
        q.m_6915_();
        h.m_246336_(!hub.declined(q.m_20148_())
                        && store.extra("give_declined", q.m_20148_()).join().isEmpty(),
                "a logout is not a Cancel");
        h.m_246336_(waiting(store, q.m_20148_()).size() == 1, "and the items still wait");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_player_on_another_server_gets_it_from_that_server_once(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        GiveService hub = service(h, store, HUB);
        GiveService pvp = service(h, store, PVP);
        UUID id = UUID.randomUUID();
        // Presence marks the id online on pvp in the shared store. A hub give with a null player
        // cannot hand over locally, so it queues all 20 and names pvp in where.
        store.setPresence(id, PVP, true).join(); // online on pvp
        GiveService.Result r = hub.give(null, id, new ItemStack(Items.f_42436_), 20, "Console").join();
        h.m_246336_(r.handed() == 0 && r.waiting() == 20 && r.where().equals("on the way to pvp"),
                "queued for pvp: " + r);
        // PvP hands them over when they arrive.
        ServerPlayer there = TestPlayers.mockServerPlayer(h, id);
        // The rows are captured before pvp's check so they can be handed over a second time below.
        List<Give> rows = waiting(store, id);
        // pvp's check hands over all 20 and removes their rows.
        pvp.check(there).join();
        h.m_246336_(count(there, Items.f_42436_) == 20 && waiting(store, id).isEmpty(),
                "handed over on pvp");
        // Handing over the same rows again gives nothing twice.
        pvp.handOver(there, rows).join();
        h.m_246336_(count(there, Items.f_42436_) == 20,
                "never twice: " + count(there, Items.f_42436_));
        // An offline player's gift is parked until their next login, not lost.
        UUID offline = UUID.randomUUID();
        // An id with no presence gets the next-login text and one row of 3.
        GiveService.Result o3 = hub.give(null, offline, new ItemStack(Items.f_42406_), 3, "Console").join();
        h.m_246336_(o3.where().equals("waiting for their next login") && waiting(store, offline).size() == 1,
                "an offline player's waits: " + o3);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_arrival_hands_over_after_the_restore_and_tells_a_join_from_a_switch(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        MemoryStore store = new MemoryStore();

        ArrivalPolicy fast = new ArrivalPolicy(1000L, false);
        // Two sync services share the store, one per server id. Only pvp's is linked to a
        // GiveService through setGives, so a gift is handed over by pvp's arrival handling.
        SyncService hubSync = new SyncService(server, store, HUB, fast);
        SyncService pvpSync = new SyncService(server, store, PVP, fast);
        GiveService pvp = service(h, store, PVP);
        pvpSync.setGives(pvp);

        UUID id = UUID.randomUUID();
        ServerPlayer onHub = TestPlayers.mockServerPlayer(h, id);
        // The player logs in on hub, ticks, begins a transfer to PVP and logs out, so the first
        // pvp login afterwards is the switch.
        hubSync.onLogin(onHub, 0L);
        hubSync.tick(0L);
        hubSync.beginTransfer(onHub, PVP);
        hubSync.onLogout(onHub).join();

        // A gift waits, and the player cancelled earlier.
        store.addGive(id, encode(new ItemStack(Items.f_42415_, 7)), "Admin").join();
        // The row and the give_declined extra are written straight into the store, without any
        // service.
        store.putExtra("give_declined", id, new byte[]{1}).join();

        ServerPlayer arrived = TestPlayers.mockServerPlayer(h, id);
        // Login and tick at 1000L. Afterwards isSyncing must be false, the Cancel kept, and none
        // of the 7 handed over.
        pvpSync.onLogin(arrived, 1000L);
        pvpSync.tick(1000L);
        // A switch keeps the Cancel and hands nothing over.
        h.m_246336_(!SyncService.isSyncing(id) && pvp.declined(id)
                        && count(arrived, Items.f_42415_) == 0,
                "a switch: still put off, nothing handed over");
        // Both the sync's onLogout and the give service's loggedOut run, so the next login counts
        // as a join.
        pvpSync.onLogout(arrived).join();
        pvp.loggedOut(id);

        // A new login is a join: the Cancel is cleared and the gift handed over after the restore.
        ServerPlayer joined = TestPlayers.mockServerPlayer(h, id);
        // The login at 2000L is a join. After the tick the Cancel is gone, all 7 are in the
        // inventory and no row is left.
        pvpSync.onLogin(joined, 2000L);
        pvpSync.tick(2000L);
        h.m_246336_(!pvp.declined(id) && count(joined, Items.f_42415_) == 7 && waiting(store, id).isEmpty(),
                "a join: handed over after the restore");
        pvpSync.onLogout(joined).join();
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void totems_and_more_than_a_hundred_stacks_are_refused(GameTestHelper h) {
        // The totem is BSP-Core's, which must be loaded in this run.
        Item totem = ForgeRegistries.ITEMS.getValue(new ResourceLocation("bsp_core:shatter_totem"));
        // The registry lookup must give neither null nor Items.f_41852_, or the totem checks below
        // would test the wrong item.
        h.m_246336_(totem != null && totem != Items.f_41852_, "BSP-Core's totem is registered in this run");
        // refusal returns null to accept and non-null to refuse, so a single totem is enough to be
        // refused.
        h.m_246336_(Gifts.refusal(new ItemStack(totem), 1) != null, "a Shatter Totem is refused");
        // The cap is exact: 100 * 64 = 6400 passes, and 6401 is refused below.
        h.m_246336_(Gifts.refusal(new ItemStack(Items.f_42415_), 100 * 64) == null, "100 stacks of diamonds are fine");
        h.m_246336_(Gifts.refusal(new ItemStack(Items.f_42415_), 100 * 64 + 1) != null, "one more is refused");
        // For f_42388_ the checked cap is 100, so 101 is refused.
        h.m_246336_(Gifts.refusal(new ItemStack(Items.f_42388_), 100 + 1) != null, "unstackables: 100 at most");
        h.m_177412_();
    }

    /**
     * The hook decides per store call. real runs the same method on the MemoryStore only when
     * invoked, so a hook can delay it inside a future, or skip it by returning a failed future.
     */
    interface Hook {
        /// Returns non-null to answer the call, or null to let the real store answer it.
        @Nullable Object answer(String method, Object[] args, Supplier<Object> real);
    }

    /**
     * Every SyncStore call on the proxy goes to the handler, which offers it to the hook and
     * otherwise invokes the same method on memory. When the store method itself throws,
     * InvocationTargetException carries that exception as its cause, and the cause is rethrown
     * inside IllegalStateException.
     */
    static SyncStore hooked(MemoryStore memory, Hook hook) {
        return (SyncStore) Proxy.newProxyInstance(SyncStore.class.getClassLoader(), new Class<?>[]{SyncStore.class},
                (proxy, method, args) -> {
                    Supplier<Object> real = () -> {
                        try {
                            return method.invoke(memory, args);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                        }
                    };
                    // A null from the hook means pass through, so the hook cannot make a store
                    // method answer null.
                    Object answer = hook.answer(method.getName(), args, real);
                    return answer != null ? answer : real.get();
                });
    }

    /**
     * Same as the MemoryStore overload, but takes any SyncStore, so the proxy from hooked can
     * stand in for the store.
     */
    private static GiveService service(GameTestHelper h, SyncStore store, String serverId) {
        return new GiveService(h.m_177100_().m_7654_(), store, serverId, 5000L);
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_failed_removal_never_loses_the_other_stacks_or_leaves_the_player_stuck(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        // failOnce is true only for the first takeGive. That one removal fails with an
        // SQLException, and every later store call is real.
        java.util.concurrent.atomic.AtomicBoolean failOnce = new java.util.concurrent.atomic.AtomicBoolean(true);
        GiveService hub = service(h, hooked(memory, (m, args, real) -> m.equals("takeGive") && failOnce.getAndSet(false)
                ? java.util.concurrent.CompletableFuture.failedFuture(
                        new java.sql.SQLException("test: the database dropped the call")) : null), HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        // Two rows of 64 are written straight into memory.
        memory.addGive(p.m_20148_(), GiveService.encode(new ItemStack(Items.f_42415_, 64)), "Admin").join();
        memory.addGive(p.m_20148_(), GiveService.encode(new ItemStack(Items.f_42616_, 64)), "Admin").join();

        // handOver is not joined. The check that it is already done and did not complete
        // exceptionally shows that the failed removal was absorbed.
        var f = hub.handOver(p, waiting(memory, p.m_20148_()));
        h.m_246336_(f.isDone() && !f.isCompletedExceptionally(), "the hand-over finished");
        // The failed removal must not lose the other stack.
        h.m_246336_(count(p, Items.f_42616_) == 64, "the stack whose removal worked was handed over: "
                + count(p, Items.f_42616_));
        // The failure hits the f_42415_ row, so none of it is in the inventory and its row stays
        // in memory.
        h.m_246336_(count(p, Items.f_42415_) == 0 && waiting(memory, p.m_20148_()).size() == 1,
                "the failed one still waits");
        // And the next check hands it over, so the player is not stuck.
        hub.check(p).join();
        h.m_246336_(count(p, Items.f_42415_) == 64 && waiting(memory, p.m_20148_()).isEmpty(),
                "and is handed over at the next check: the player is not stuck");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_player_who_leaves_during_a_hand_over_gets_it_next_time(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        java.util.concurrent.CompletableFuture<Void> gate = new java.util.concurrent.CompletableFuture<>();
        // Every takeGive waits on gate before the real removal runs, holding it until the test
        // completes the gate.
        GiveService hub = service(h, hooked(memory, (m, args, real) -> m.equals("takeGive")
                ? gate.thenCompose(v -> (java.util.concurrent.CompletableFuture<?>) real.get()) : null), HUB);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        memory.addGive(p.m_20148_(), GiveService.encode(new ItemStack(Items.f_42415_, 30)), "Admin").join();
        var f = hub.handOver(p, waiting(memory, p.m_20148_()));
        p.m_9231_(); // the player leaves while the store is taking the row away
        // The gate is completed only after m_9231_, so the removal finishes for a player who has
        // left. The service must put nothing in and write the stack back.
        gate.complete(null);
        // Nothing goes into the inventory that was already saved.
        h.m_246336_(f.isDone() && count(p, Items.f_42415_) == 0,
                "nothing put into the copy that was already saved");
        // The stack waits again, so the next join or check hands it over.
        List<Give> back = waiting(memory, p.m_20148_());
        // The stack comes back as a single row that decodes to 30.
        h.m_246336_(back.size() == 1 && GiveService.decode(back.get(0)).m_41613_() == 30,
                "it waits again: " + back.size());
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_cancel_survives_a_reload_of_the_sync(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        fill(p, Items.f_42329_);
        memory.addGive(p.m_20148_(), GiveService.encode(new ItemStack(Items.f_42616_, 5)), "Admin").join();
        // The Cancel is written straight into the store before any service exists, so no service
        // holds it in memory.
        memory.putExtra("give_declined", p.m_20148_(), new byte[]{1}).join();
        // A fresh service reads the stored Cancel before asking.
        GiveService fresh = service(h, memory, HUB);
        // check must read give_declined before deciding to open the menu; with the full inventory,
        // a menu would otherwise stay open.
        fresh.check(p).join();
        h.m_246336_(fresh.declined(p.m_20148_()) && p.f_36096_ == p.f_36095_, "not asked again: the Cancel was read first");
        // Someone who never cancelled is asked.
        ServerPlayer q = TestPlayers.mockServerPlayer(h);
        fill(q, Items.f_42329_);
        memory.addGive(q.m_20148_(), GiveService.encode(new ItemStack(Items.f_42616_, 5)), "Admin").join();
        // q has a row but no give_declined extra, so the same service asks.
        fresh.check(q).join();
        h.m_246336_(q.f_36096_ instanceof WaitingMenu, "someone who never cancelled is asked");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_partly_stored_give_says_how_many_to_give_again(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        java.util.concurrent.atomic.AtomicInteger adds = new java.util.concurrent.atomic.AtomicInteger();
        // adds counts addGive calls, and only the second one fails. When 128 are split into rows,
        // the first row is stored and the next one fails.
        GiveService hub = service(h, hooked(memory, (m, args, real) -> m.equals("addGive") && adds.incrementAndGet() == 2
                ? java.util.concurrent.CompletableFuture.failedFuture(
                        new java.sql.SQLException("test: the second row failed")) : null), HUB);
        UUID offline = UUID.randomUUID();
        GiveService.Result r = hub.give(null, offline, new ItemStack(Items.f_42616_), 128, "Admin").join();
        // One row of 64 made it in first; only it will be handed over, so only it is reported as stored.
        h.m_246336_(r.waiting() == 64 && r.failed() == 64, "64 stored, 64 to give again: " + r);
        h.m_246336_(waiting(memory, offline).size() == 1, "one row stored");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_failed_cancel_read_is_tried_again_before_anything_is_handed_over(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        java.util.concurrent.atomic.AtomicBoolean failOnce = new java.util.concurrent.atomic.AtomicBoolean(true);
        // Only the first extra call fails, which is the service's first read of give_declined on
        // arrival.
        GiveService pvp = service(h, hooked(memory, (m, args, real) -> m.equals("extra") && failOnce.getAndSet(false)
                ? java.util.concurrent.CompletableFuture.failedFuture(
                        new java.sql.SQLException("test: read failed")) : null), PVP);
        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        fill(p, Items.f_42329_); // no room, so a popup would stay open
        memory.addGive(p.m_20148_(), GiveService.encode(new ItemStack(Items.f_42616_, 5)), "Admin").join();
        memory.putExtra("give_declined", p.m_20148_(), new byte[]{1}).join();
        // A failed first read of the Cancel is tried again before asking.
        pvp.arrived(p, false).join();
        h.m_246336_(pvp.declined(p.m_20148_()) && p.f_36096_ == p.f_36095_,
                "read again before asking: still put off");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void closing_during_a_deposit_decides_on_what_is_left(GameTestHelper h) {
        MemoryStore memory = new MemoryStore();
        // gate holds null while no delay is wanted. Set to a pending future, it holds back every
        // takeGive until it is completed.
        java.util.concurrent.atomic.AtomicReference<java.util.concurrent.CompletableFuture<Void>> gate =
                new java.util.concurrent.atomic.AtomicReference<>();
        GiveService hub = service(h, hooked(memory, (m, args, real) -> m.equals("takeGive") && gate.get() != null
                ? gate.get().thenCompose(v -> (java.util.concurrent.CompletableFuture<?>) real.get()) : null), HUB);

        ServerPlayer p = TestPlayers.mockServerPlayer(h);
        fill(p, Items.f_42329_);
        // With the gate still null, this give runs without delay and leaves two rows in the menu.
        hub.give(p, p.m_20148_(), new ItemStack(Items.f_42616_), 128, "Admin").join();
        WaitingMenu menu = (WaitingMenu) p.f_36096_;
        // Freeing indexes 5 and 6 makes room for both rows.
        p.m_150109_().m_6836_(5, ItemStack.f_41583_);
        p.m_150109_().m_6836_(6, ItemStack.f_41583_);
        // Hold the store's removal until the gate is released.
        gate.set(new java.util.concurrent.CompletableFuture<>());
        menu.m_150399_(26, 0, ClickType.PICKUP, p); // Deposit
        p.m_6915_(); // the player closes the popup while that is running
        // While the removal is held, the close must not be decided either way.
        h.m_246336_(!hub.declined(p.m_20148_()), "nothing decided yet");

        // Once released, both rows go in, and with nothing left the earlier close is not a Cancel.
        gate.get().complete(null);
        h.m_246336_(count(p, Items.f_42616_) == 128 && !hub.declined(p.m_20148_()),
                "everything went in, so it was no Cancel");

        // And with something left, the same close is a Cancel.
        ServerPlayer q = TestPlayers.mockServerPlayer(h);
        fill(q, Items.f_42329_);
        // The gate is cleared so q's give is not held, then set again only for the Deposit.
        gate.set(null);
        hub.give(q, q.m_20148_(), new ItemStack(Items.f_42616_), 128, "Admin").join();
        WaitingMenu second = (WaitingMenu) q.f_36096_;
        // Only index 5 is freed, so only one of the two rows can go in.
        q.m_150109_().m_6836_(5, ItemStack.f_41583_);
        gate.set(new java.util.concurrent.CompletableFuture<>());
        second.m_150399_(26, 0, ClickType.PICKUP, q); // only one stack fits
        q.m_6915_();
        gate.get().complete(null);
        // After release, one row of 64 went in and one remains, so the held close now counts as a
        // Cancel.
        h.m_246336_(count(q, Items.f_42616_) == 64 && hub.declined(q.m_20148_()),
                "one went in, the other is put off");
        h.m_177412_();
    }

    /**
     * Shorthand for GiveService.encode, used where a row is written straight into the store.
     */
    private static byte[] encode(ItemStack s) {
        return GiveService.encode(s);
    }
}
