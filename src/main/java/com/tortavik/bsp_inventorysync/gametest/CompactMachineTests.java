/*
 * Game tests for the CompactMachines compat. They check that bound machine items get a home-server
 * mark on save, restore, drop, give and in graves, at any container depth. They check that
 * MachineGuard refuses to place a machine away from its home on every placement route, and that
 * the admin command and its messages behave as expected. Most test bodies run inside with(), which
 * switches the static test flags of CompactMachines and MachineGuard on first and resets them in a
 * finally block. The helpers build machine stacks and nested container tags by hand, read marks
 * back out, and drain the packets a mock player was sent. Services and stores are created fresh
 * inside each test, so no storage is shared between tests.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.SyncConfig;
import com.tortavik.bsp_inventorysync.api.GraveReturn;
import com.tortavik.bsp_inventorysync.compat.CompactMachines;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.grave.GraveActions;
import com.tortavik.bsp_inventorysync.grave.GraveContents;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.grave.WorldGraveStore;
import com.tortavik.bsp_inventorysync.machine.MachineCommands;
import com.tortavik.bsp_inventorysync.machine.MachineGuard;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.sync.ArrivalPolicy;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Tests for the Compact Machines compat. Each test switches the stand-in machine and the
 *  loaded flag on for itself and off again afterwards. */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class CompactMachineTests {

    private static final String EMPTY = "empty";
    /**
     * HUB and PVP are the two server ids the tests move items between; the guard compares ids
     * without regard to case, so "HUB" and "Pvp" match them too.
     */
    private static final String HUB = "hub";
    private static final String PVP = "pvp";
    /**
     * The item id that with() registers as a machine for the length of one test body and
     * unregisters afterwards.
     */
    private static final String STAND_IN = "minecraft:lodestone";

    /**
     * Shared by every SyncService built in these tests.
     */
    private static final ArrivalPolicy FAST = new ArrivalPolicy(1000L, false);

    /**
     * Sets the flags in a fixed order and undoes them in reverse inside finally, so a failed
     * assertion in the body still leaves the next test with clean static state. local is the id
     * MachineGuard acts as: null (also the reset value) for tests that do not exercise the guard,
     * "" for the sync-off case, or a server id.
     */
    private static void with(String local, Runnable body) {
        CompactMachines.treatAsMachineForTests(STAND_IN, true);
        CompactMachines.loadedForTests(true);
        MachineGuard.actAsServerForTests(local);
        // Clears the record of who was already told, so a refusal shown in an earlier test cannot
        // suppress the notice this test expects.
        MachineGuard.forgetToldForTests();
        try {
            body.run();
        } finally {
            MachineGuard.forgetToldForTests();
            MachineGuard.actAsServerForTests(null);
            CompactMachines.loadedForTests(null);
            CompactMachines.treatAsMachineForTests(STAND_IN, false);
        }
    }

    // --- items ------------------------------------------------------------

    /** The stand-in machine item, bound to a room or not, with an optional home mark. */
    private static ItemStack machine(boolean bound, String home) {
        // Without bound and home the stack gets no tag at all, which several tests rely on when
        // they assert that an unbound machine has no tag. Bound writes room_pos {3, 0}; the home
        // mark lives under the key "bsp_inventorysync:home".
        ItemStack s = new ItemStack(Items.f_42790_);
        if (bound) s.m_41784_().m_128385_("room_pos", new int[]{3, 0});
        if (home != null) s.m_41784_().m_128359_("bsp_inventorysync:home", home);
        return s;
    }

    /** A shulker box (or bundle) holding the item, as the game keeps it. */
    private static ItemStack holding(ItemStack container, ItemStack inside) {
        // The inner stack is written as a compound with Slot 0. The branch chooses the layout: for
        // the f_151058_ item (the bundle case) the list goes straight under "Items", for anything
        // else under "BlockEntityTag" then "Items". The container passed in is changed in place
        // and returned.
        var item = inside.m_41739_(new CompoundTag());
        item.m_128344_("Slot", (byte) 0);
        ListTag items = new ListTag(); items.add(item);
        if (container.m_150930_(Items.f_151058_)) {
            container.m_41784_().m_128365_("Items", items);
        } else {
            CompoundTag bet = new CompoundTag(); bet.m_128365_("Items", items);
            container.m_41784_().m_128365_("BlockEntityTag", bet);
        }
        return container;
    }

    /** The home mark of the first item inside a shulker box or bundle. */
    private static String insideHome(ItemStack container) {
        // Reads the same two layouts that holding() writes, then the mark inside slot 0's nested
        // "tag" compound. It expects at least one item in the list.
        CompoundTag tag = container.m_41784_();
        ListTag items = container.m_150930_(Items.f_151058_) ? tag.m_128437_("Items", 10)
                : tag.m_128469_("BlockEntityTag").m_128437_("Items", 10);
        return items.m_128728_(0).m_128469_("tag").m_128461_("bsp_inventorysync:home");
    }

    /**
     * Returns "" for a stack with no tag, so callers can use equals or isEmpty without a null
     * check.
     */
    private static String homeOf(ItemStack s) {
        return s.m_41782_() ? s.m_41783_().m_128461_("bsp_inventorysync:home") : "";
    }

    /**
     * Logs the player in and ticks once at time 0, then asserts syncing has finished. The restored
     * inventory is therefore in place before the caller reads any slot.
     */
    private static ServerPlayer settled(GameTestHelper h, SyncService service, UUID id) {
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        service.onLogin(p, 0L);
        service.tick(0L);
        h.m_246336_(!SyncService.isSyncing(id), "settled on " + service.serverId());
        return p;
    }

    /** A survival player standing beside a stone block, and a hit on the top of that block. */
    private static BlockHitResult facingStone(GameTestHelper h, ServerPlayer p) {
        // The stone goes at relative (1,1,1). The player is put 2.5 blocks along x from the
        // stone's corner, level with its top, and set to survival so creative rules play no part
        // unless a test switches them on. The hit is the centre of the top face, so any placement
        // lands in the block above.
        h.m_177245_(new BlockPos(1, 1, 1), Blocks.f_50069_);
        BlockPos stone = h.m_177449_(new BlockPos(1, 1, 1));
        p.m_6027_(stone.m_123341_() + 2.5, stone.m_123342_() + 1, stone.m_123343_() + 0.5);
        p.m_143403_(GameType.SURVIVAL);
        return new BlockHitResult(
                Vec3.m_82512_(stone).m_82520_(0.0, 0.5, 0.0),
                Direction.UP, stone, false);
    }

    /**
     * The services used here are expected to finish their futures synchronously. This fails the
     * test outright rather than letting join block the game-test thread on an unfinished future.
     */
    private static <T> T done(CompletableFuture<T> f) {
        if (!f.isDone()) {
            throw new AssertionError("the future is not done yet");
        }
        return f.join();
    }

    /** Counts the block place events fired on the forge bus while the body runs. */
    private static int placeEventsDuring(Runnable body) {
        // A one-element array, because the lambda can only capture an effectively final variable.
        // The listener is removed by the same consumer object in finally, so it never keeps
        // counting in later tests.
        int[] count = {0};
        Consumer<BlockEvent.EntityPlaceEvent> counter =
                e -> count[0]++;
        MinecraftForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST,
                false, BlockEvent.EntityPlaceEvent.class, counter);
        try {
            body.run();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(counter);
        }
        return count[0];
    }

    /** The packets sent to a player so far, drained from its test channel. */
    private static List<Object> sent(ServerPlayer p) {
        // The mock player's connection uses an EmbeddedChannel, and readOutbound removes what it
        // returns. Each call therefore yields only the packets sent since the previous call, and a
        // call whose result is ignored discards earlier traffic.
        var channel = (EmbeddedChannel) p.f_8906_.f_9742_.channel();
        List<Object> out = new ArrayList<>();
        Object o;
        while ((o = channel.readOutbound()) != null) out.add(o);
        return out;
    }

    /**
     * Keeps only system chat packets whose boolean field is set and turns each into its text. The
     * guard tests compare this list with MachineGuard.refusal output to count action-bar notices.
     */
    private static List<String> actionBar(List<Object> packets) {
        return packets.stream()
                .filter(o -> o instanceof ClientboundSystemChatPacket c && c.f_240374_())
                .map(o -> ((ClientboundSystemChatPacket) o).f_237849_().getString()).toList();
    }

    // --- marking ----------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void a_bound_machine_is_marked_with_its_server_and_a_mark_is_never_changed(GameTestHelper h) {
        // No server id is set for the guard here, because mark and awayFromHome are called with
        // explicit ids.
        with(null, () -> {
            ItemStack bound = machine(true, null);
            // mark returns how many machines it marked: 1 for a single unmarked bound machine.
            h.m_246336_(CompactMachines.mark(bound, HUB) == 1 && homeOf(bound).equals(HUB),
                    "an unmarked bound machine takes the server: " + bound.m_41783_());
            // The first mark wins. A second call with another id returns 0 and leaves "hub" in
            // place.
            h.m_246336_(CompactMachines.mark(bound, PVP) == 0 && homeOf(bound).equals(HUB),
                    "a mark is never changed");
            // Marking adds its own key and must not disturb the room binding.
            h.m_246336_(bound.m_41783_().m_128465_("room_pos")[0] == 3, "room_pos untouched");

            ItemStack unbound = machine(false, null);
            // With no room_pos the machine is not marked and still has no tag at all.
            h.m_246336_(CompactMachines.mark(unbound, HUB) == 0 && !unbound.m_41782_(),
                    "an unbound machine is never marked");

            // A non-machine item with a room_pos array is still skipped, so marking depends on the
            // item being a registered machine, not only on the tag.
            ItemStack other = new ItemStack(Items.f_42415_);
            other.m_41784_().m_128385_("room_pos", new int[]{3, 0});
            h.m_246336_(CompactMachines.mark(other, HUB) == 0 && homeOf(other).isEmpty(),
                    "only machine items are marked");

            // An empty server id marks nothing, even for a bound machine.
            h.m_246336_(CompactMachines.mark(machine(true, null), "") == 0,
                    "no server id (sync off): nothing marked");

            // Inside containers, at any depth.
            ItemStack shulker = holding(new ItemStack(Items.f_42265_), machine(true, null));
            // The machine sits two levels down (bundle, then shulker box). mark still returns 1,
            // because it counts machines, not containers.
            ItemStack bundle = holding(new ItemStack(Items.f_151058_),
                    holding(new ItemStack(Items.f_42265_), machine(true, null)));
            h.m_246336_(CompactMachines.mark(shulker, HUB) == 1 && insideHome(shulker).equals(HUB),
                    "a machine inside a shulker box is marked");
            h.m_246336_(CompactMachines.mark(bundle, HUB) == 1,
                    "a machine in a shulker box in a bundle is marked: " + bundle.m_41783_());
            // Rebuilds the inner shulker box from slot 0 of the bundle's list to confirm the mark
            // really landed two levels deep.
            ItemStack inner = ItemStack.m_41712_(bundle.m_41783_().m_128437_("Items", 10).m_128728_(0));
            h.m_246336_(insideHome(inner).equals(HUB), "at any depth: " + inner.m_41783_());

            // The away-test.
            h.m_246336_(CompactMachines.awayFromHome(machine(true, HUB), PVP),
                    "marked for hub: away from home on pvp");
            // Marked "HUB" and local HUB compare equal, so the machine is at home.
            h.m_246336_(!CompactMachines.awayFromHome(machine(true, "HUB"), HUB),
                    "ids that differ only by case are the same server");
            // A bound machine with no mark is treated as belonging to whichever server holds it.
            h.m_246336_(!CompactMachines.awayFromHome(machine(true, null), PVP),
                    "unmarked counts as local");
            // Unbound machines are never away, even when they carry a mark.
            h.m_246336_(!CompactMachines.awayFromHome(machine(false, HUB), PVP),
                    "an unbound machine is never away from home");
            // With an empty local id nothing is away, whatever the mark.
            h.m_246336_(!CompactMachines.awayFromHome(machine(true, HUB), ""),
                    "sync off: nothing is away from home");
        });
        // Reached only after the whole with() body has run and the flags have been reset.
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_save_marks_what_the_player_carries_with_this_server_and_another_server_keeps_it(GameTestHelper h) {
        with(null, () -> {
            MemoryStore store = new MemoryStore();
            UUID id = UUID.randomUUID();
            // The hub service and the later pvp service share one store, so pvp restores exactly
            // what hub saved.
            SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB, FAST);
            ServerPlayer p = settled(h, hub, id);
            // The layout below: slot 0 is an unmarked bound machine, slot 1 is unbound, slot 2 is
            // a shulker box with an unmarked bound machine, slot 3 is already marked "frost", plus
            // one unmarked bound machine in the ender chest.
            p.m_150109_().m_6836_(0, machine(true, null));
            p.m_150109_().m_6836_(1, machine(false, null));
            p.m_150109_().m_6836_(2, holding(new ItemStack(Items.f_42265_), machine(true, null)));
            p.m_150109_().m_6836_(3, machine(true, "frost"));
            p.m_36327_().m_6836_(0, machine(true, null));
            // Logout writes the snapshot; join makes sure it is in the store before it is read
            // back.
            hub.onLogout(p).join();

            // Decodes the newest snapshot and gathers every mark at any depth, wherever in the tag
            // the inventories are kept.
            CompoundTag saved = PlayerSnapshotCodec.decode(
                    store.latest(id).join().orElseThrow().data());
            List<String> homes = new ArrayList<>();
            collectHomes(saved, homes);
            // Natural order puts "frost" before "hub". Expected: three "hub" marks (slot 0, the
            // shulker box contents, the ender chest) plus the kept "frost"; the unbound machine
            // adds nothing.
            homes.sort(null);
            h.m_246336_(homes.equals(List.of("frost", HUB, HUB, HUB)),
                    "the snapshot marks the three unmarked bound machines with hub and keeps frost's: " + homes);

            // Same player id on a second service acting as pvp, which restores hub's snapshot.
            SyncService pvp = new SyncService(h.m_177100_().m_7654_(), store, PVP, FAST);
            ServerPlayer q = settled(h, pvp, id);
            h.m_246336_(homeOf(q.m_150109_().m_8020_(0)).equals(HUB),
                    "arrives on pvp marked hub: " + q.m_150109_().m_8020_(0).m_41783_());
            h.m_246336_(!q.m_150109_().m_8020_(1).m_41782_(),
                    "the unbound machine arrives with no tag");
            h.m_246336_(insideHome(q.m_150109_().m_8020_(2)).equals(HUB),
                    "the machine in the shulker box too");
            h.m_246336_(homeOf(q.m_150109_().m_8020_(3)).equals("frost"),
                    "a machine marked elsewhere keeps its mark");
            h.m_246336_(homeOf(q.m_36327_().m_8020_(0)).equals(HUB),
                    "and the one in the ender chest");
            // The restored hub mark now makes slot 0 away from home on pvp.
            h.m_246336_(CompactMachines.awayFromHome(q.m_150109_().m_8020_(0), PVP),
                    "so it is away from home on pvp");
            // Ends the pvp session before the test leaves.
            pvp.onLogout(q).join();
        });
        h.m_177412_();
    }

    /** Every home mark anywhere in a tag, at any depth. */
    private static void collectHomes(Tag tag, List<String> out) {
        // Walks compounds and lists recursively, adding the value of every home key found on the
        // way. Other tag types end the descent.
        if (tag instanceof CompoundTag c) {
            if (c.m_128425_("bsp_inventorysync:home", 8)) out.add(c.m_128461_("bsp_inventorysync:home"));
            for (String key : c.m_128431_()) collectHomes(c.m_128423_(key), out);
        } else if (tag instanceof ListTag l) {
            for (Tag t : l) collectHomes(t, out);
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_unmarked_machine_in_an_older_snapshot_takes_the_server_that_saved_it(GameTestHelper h) {
        // The guard's server id stays unset; marking happens through the SyncService ids.
        with(null, () -> {
            // A save from before the mark existed.
            MemoryStore store = new MemoryStore();
            UUID id = UUID.randomUUID();
            // Captures and saves the inventory with the codec directly, without SyncService, so
            // the snapshot holds a bound machine with no mark.
            ServerPlayer before = TestPlayers.mockServerPlayer(h, id);
            before.m_150109_().m_6836_(0, machine(true, null));
            // The row is saved as coming from HUB, the server the restore is expected to credit.
            store.save(id, HUB, SaveCause.LOGOUT,
                    PlayerSnapshotCodec.encode(PlayerSnapshotCodec.capture(before))).join();

            SyncService pvp = new SyncService(h.m_177100_().m_7654_(), store, PVP, FAST);
            // pvp restores the unmarked machine and must mark it with the snapshot's server HUB,
            // not its own id.
            ServerPlayer q = settled(h, pvp, id);
            h.m_246336_(homeOf(q.m_150109_().m_8020_(0)).equals(HUB),
                    "marked with the snapshot's server, not this one: " + q.m_150109_().m_8020_(0).m_41783_());
            // Ends the pvp session before the test leaves.
            pvp.onLogout(q).join();
        });
        h.m_177412_();
    }

    // --- the guard --------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void a_machine_is_refused_away_from_home_and_stays_in_the_hand(GameTestHelper h) {
        // This server acts as pvp, so a machine marked hub is away from home.
        with(PVP, () -> {
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            var hit = facingStone(h, p);
            BlockPos above = hit.m_82425_().m_7494_();
            // The machine goes in the main hand, where both the click event and the placement
            // route read it.
            p.m_21008_(InteractionHand.MAIN_HAND, machine(true, HUB));

            // The right click denies the item's use.
            var click = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, hit.m_82425_(), hit);
            // Posting the event runs the guard's listener, which is expected to deny using the
            // item.
            MinecraftForge.EVENT_BUS.post(click);
            h.m_246336_(click.getUseItem() == Event.Result.DENY,
                    "the right click denies the item's use, got " + click.getUseItem());

            // Forget that the player was told, and drop what was sent so far; then place
            // through the server's own route.
            MachineGuard.forgetToldForTests();
            sent(p); // drain everything sent so far
            // Places through the player's own interaction route. Zero place events shows the guard
            // stopped the attempt before any block was set, not by rolling back afterwards.
            int events = placeEventsDuring(() -> p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(),
                    InteractionHand.MAIN_HAND, hit));
            h.m_246336_(events == 0, "nothing was set and rolled back: no place event fired, got " + events);
            // The block above the stone must still be empty.
            h.m_246336_(h.m_177100_().m_8055_(above).m_60795_(),
                    "not placed: " + h.m_177100_().m_8055_(above));
            ItemStack held = p.m_21205_();
            // Same item, count 1, and still marked hub: the refusal consumed and changed nothing.
            h.m_246336_(held.m_150930_(Items.f_42790_) && held.m_41613_() == 1 && homeOf(held).equals(HUB),
                    "the machine stays in the hand, unchanged: " + held);

            List<Object> packets = sent(p);
            // Exactly one notice, and its text equals MachineGuard.refusal for the home id.
            h.m_246336_(actionBar(packets).equals(List.of(MachineGuard.refusal(HUB))),
                    "one action-bar line naming the home server: " + actionBar(packets));
            // The inventory slot index the set-slot packets are matched against.
            int slot = p.m_150109_().f_35977_;
            // A set-slot packet for that slot carrying one item resyncs a client that had already
            // shown the stack as used.
            h.m_246336_(packets.stream().anyMatch(o -> o instanceof ClientboundContainerSetSlotPacket c
                            && c.m_131994_() == slot && c.m_131995_().m_41613_() == 1),
                    "the hand's slot is sent again with the machine in it (the client's prediction took it)");

            // Told at most once within the second.
            p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(), InteractionHand.MAIN_HAND, hit);
            // The notice is limited to once within the second, but the slot resync is sent on
            // every refusal.
            List<Object> again = sent(p);
            h.m_246336_(actionBar(again).isEmpty(),
                    "not told again within the second: " + actionBar(again));
            h.m_246336_(again.stream().anyMatch(o -> o instanceof ClientboundContainerSetSlotPacket c
                            && c.m_131994_() == slot),
                    "but the slot is sent again");
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_machine_is_placed_at_home_and_when_unmarked_unbound_or_the_sync_is_off(GameTestHelper h) {
        // Each row gives the local id, the home mark, bound or unbound, and a label. "Pvp" against
        // PVP tests case; a null mark counts as local; an unbound machine is never away; "" means
        // the sync is off. Every row must place.
        for (Object[] c : new Object[][]{
                {PVP, "Pvp", "bound", "its own server, in another case"},
                {PVP, null, "bound", "an unmarked bound machine (local, 5 a)"},
                {PVP, HUB, "unbound", "an unbound machine, whatever its tag"},
                {"", HUB, "bound", "the sync off: no server id"}}) {
            // Each row gets its own with() call, so the told record and flags start fresh per row.
            with((String) c[0], () -> {
                ServerPlayer p = TestPlayers.mockServerPlayer(h);
                var hit = facingStone(h, p);
                BlockPos above = hit.m_82425_().m_7494_();
                p.m_21008_(InteractionHand.MAIN_HAND, machine(c[2].equals("bound"), (String) c[1]));

                var click = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, hit.m_82425_(), hit);
                MinecraftForge.EVENT_BUS.post(click);
                // Anything but DENY passes; the listener may leave the result at its default.
                h.m_246336_(click.getUseItem() != Event.Result.DENY, c[3] + ": the right click lets it through");

                // Places through the same player route that the guard test uses.
                p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(), InteractionHand.MAIN_HAND, hit);
                // Checks for the block the machine item places.
                boolean placed = h.m_177100_().m_8055_(above).m_60713_(Blocks.f_50729_);
                // Clears the spot before asserting, so the next row finds it empty even if this
                // row fails.
                h.m_177100_().m_7471_(above, false);
                // Needs both the block in the world and the hand's stack to have been used up by
                // the placement.
                h.m_246336_(placed && p.m_21205_().m_41619_(),
                        c[3] + ": placed, got " + h.m_177100_().m_8055_(above) + " and "
                                + p.m_21205_());
            });
        }
        h.m_177412_();
    }

    /** Places the stack through the item's own useOn, with the player as placer, whatever is
     *  in the player's hand. */
    private static void placeAsADank(ServerPlayer placer, ItemStack stack, BlockHitResult hit, GameTestHelper h) {
        // Calls the item's useOn directly with a stack that need not be in the hand. The empty
        // braces make an anonymous subclass, which allows the constructor that takes the level and
        // an explicit stack.
        stack.m_41720_().m_6225_(new UseOnContext(h.m_177100_(), placer,
                InteractionHand.MAIN_HAND, stack, hit) {});
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_machine_is_refused_however_it_is_placed_and_placed_so_at_home(GameTestHelper h) {
        // This server acts as pvp; every hub-marked machine below must be refused.
        with(PVP, () -> {
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            var hit = facingStone(h, p);
            BlockPos above = hit.m_82425_().m_7494_();
            // An unrelated item in the hand, so the stack being placed is not the held one.
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42329_));

            // Dank Storage's route: the item's own useOn on a stack that is not the one in
            // the hand.
            ItemStack selected = machine(true, HUB);
            // The guard has to refuse based on the stack in the context, not the hand: nothing
            // placed and no place event.
            int events = placeEventsDuring(() -> placeAsADank(p, selected, hit, h));
            h.m_246336_(h.m_177100_().m_8055_(above).m_60795_()
                            && events == 0, // nothing was set
                    "Dank Storage's route (the item's own useOn): not placed, nothing set: " + events);
            // The refused stack keeps its count of 1 and its hub mark.
            h.m_246336_(selected.m_41613_() == 1 && homeOf(selected).equals(HUB),
                    "the selected stack is untouched: " + selected);

            // The same through the stack's own useOn.
            p.m_21008_(InteractionHand.MAIN_HAND, machine(true, HUB));
            // A context built from the player reads its stack from the hand, and the stack's own
            // use method is called.
            var uc = new UseOnContext(p, InteractionHand.MAIN_HAND, hit);
            p.m_21205_().m_41661_(uc);
            h.m_246336_(h.m_177100_().m_8055_(above).m_60795_()
                            && p.m_21205_().m_41613_() == 1,
                    "the stack's useOn: not placed, kept");

            // With no player at all (a block placer): not placed, and the stack is kept.
            ItemStack noPlacer = machine(true, HUB);
            // A null player in the context: the refusal must not need a player, and the stack must
            // survive.
            noPlacer.m_41720_().m_6225_(new UseOnContext(
                    h.m_177100_(), null,
                    InteractionHand.MAIN_HAND, noPlacer, hit) {});
            h.m_246336_(h.m_177100_().m_8055_(above).m_60795_() && noPlacer.m_41613_() == 1,
                    "with no player at all (a block placer): not placed");

            // A machine of this server is placed by the same route.
            ItemStack atHome = machine(true, PVP);
            placeAsADank(p, atHome, hit, h);
            boolean placed = h.m_177100_().m_8055_(above).m_60713_(Blocks.f_50729_);
            // Cleared so the spot is empty again after the test.
            h.m_177100_().m_7471_(above, false);
            h.m_246336_(placed, "a machine of this server is placed by the same route");
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void another_mods_listener_cannot_allow_the_click_again(GameTestHelper h) {
        // This server acts as pvp, so the hub-marked machine in hand is away from home.
        with(PVP, () -> {
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            var hit = facingStone(h, p);
            p.m_21008_(InteractionHand.MAIN_HAND, machine(true, HUB));
            // A rival listener at LOW priority that tries to turn the denial back into ALLOW.
            Consumer<PlayerInteractEvent.RightClickBlock> allow =
                    e -> e.setUseItem(Event.Result.ALLOW);

            MinecraftForge.EVENT_BUS.addListener(
                    EventPriority.LOW, false,
                    PlayerInteractEvent.RightClickBlock.class, allow);
            var click = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, hit.m_82425_(), hit);
            // Removed in finally, so the ALLOW listener cannot affect later tests even if posting
            // throws.
            try {
                MinecraftForge.EVENT_BUS.post(click);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(allow);
            }
            // The final result is still DENY, so the guard's listener must run after LOW priority
            // listeners.
            h.m_246336_(click.getUseItem() == Event.Result.DENY,
                    "the refusal runs last, after a listener that allows it: " + click.getUseItem());
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_machine_is_refused_from_the_offhand_and_in_creative(GameTestHelper h) {
        // This server acts as pvp; both the offhand and creative attempts below must be refused.
        with(PVP, () -> {
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            var hit = facingStone(h, p);
            BlockPos above = hit.m_82425_().m_7494_();

            // The offhand: the click denied and the placement refused.
            p.m_21008_(InteractionHand.OFF_HAND, machine(true, HUB));
            var click = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.OFF_HAND, hit.m_82425_(), hit);
            MinecraftForge.EVENT_BUS.post(click);
            h.m_246336_(click.getUseItem() == Event.Result.DENY, "the offhand click is denied");

            // The same placement route, this time with the offhand stack and hand.
            p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21206_(), InteractionHand.OFF_HAND, hit);
            h.m_246336_(h.m_177100_().m_8055_(above).m_60795_() && p.m_21206_().m_41613_() == 1,
                    "not placed from the offhand, kept");

            // Creative: the same refusal.
            p.m_143403_(GameType.CREATIVE);
            p.m_21008_(InteractionHand.MAIN_HAND, machine(true, HUB));
            p.f_8941_.m_7179_(p, h.m_177100_(), p.m_21205_(), InteractionHand.MAIN_HAND, hit);
            h.m_246336_(h.m_177100_().m_8055_(above).m_60795_() && p.m_21205_().m_41613_() == 1,
                    "not placed in creative either");
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_dropped_bound_machine_is_marked_with_this_server(GameTestHelper h) {
        // Acting as hub; the marks are expected to be applied when the entities join the level,
        // with no other call.
        with(HUB, () -> {
            // The centre of relative block (1,2,1), where all four entities are spawned together.
            Vec3 at = Vec3.m_82512_(h.m_177449_(new BlockPos(1, 2, 1)));
            ItemEntity fresh = new ItemEntity(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, machine(true, null));
            ItemEntity marked = new ItemEntity(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, machine(true, "frost"));
            ItemEntity unbound = new ItemEntity(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, machine(false, null));
            ItemEntity box = new ItemEntity(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_,
                    holding(new ItemStack(Items.f_42265_), machine(true, null)));
            // Adding each entity to the level is the step that applies the marks the checks below
            // read.
            for (ItemEntity e : List.of(fresh, marked, unbound, box)) h.m_177100_().m_7967_(e);
            try {
                // Each dropped case follows the same rules as the save: unmarked bound takes hub,
                // an existing mark is kept, unbound stays tagless, and container contents are
                // marked.
                h.m_246336_(homeOf(fresh.m_32055_()).equals(HUB),
                        "the machine block's drop takes this server: " + fresh.m_32055_().m_41783_());
                h.m_246336_(homeOf(marked.m_32055_()).equals("frost"),
                        "a dropped machine marked elsewhere keeps its mark");
                h.m_246336_(!unbound.m_32055_().m_41782_(), "an unbound one is untouched");
                h.m_246336_(insideHome(box.m_32055_()).equals(HUB),
                        "a machine in a dropped shulker box too");
            } finally {
                // Discards all four in finally, so the entities do not linger in the test area
                // after a failure.
                for (ItemEntity e : List.of(fresh, marked, unbound, box)) e.m_146870_();
            }
        });
        h.m_177412_();
    }

    // --- graves -----------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void a_grave_keeps_the_home_of_the_machines_in_it(GameTestHelper h) {
        // No server id for the guard; the grave's server comes from the hub SyncService passed in
        // the supplier.
        with(null, () -> {
            // A death on the hub, made into a grave by the GraveService directly.
            SyncService hub = new SyncService(h.m_177100_().m_7654_(), new MemoryStore(), HUB, FAST);
            GraveService graves = new GraveService(h.m_177100_().m_7654_(),
                    new WorldGraveStore(), () -> hub, 2);
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            // A stone floor at y 0, so the player placed at (2,1,2) stands on a block.
            h.m_177245_(new BlockPos(2, 0, 2), Blocks.f_50069_); // a floor to die on
            BlockPos abs = h.m_177449_(new BlockPos(2, 1, 2));
            p.m_6027_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
            List<ItemEntity> drops = new ArrayList<>();
            drops.add(new ItemEntity(h.m_177100_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), machine(true, null)));
            drops.add(new ItemEntity(h.m_177100_(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    holding(new ItemStack(Items.f_42265_), machine(true, null))));

            // Turns the drops into a grave at time 1000.
            Grave g = graves.onDrops(p, h.m_177100_().m_269111_().m_268989_(), drops, 1000L);
            h.m_246336_(g != null, "a grave");
            // Decodes the raw stored data without GraveContents.of, so only marks written when the
            // grave was stored are seen.
            List<GraveContents.Entry> raw = GraveContents.decode(g.data()).entries();
            // Both the loose machine and the one inside the shulker box must be stored marked hub.
            h.m_246336_(homeOf(raw.get(0).stack()).equals(HUB)
                            && insideHome(raw.get(1).stack()).equals(HUB),
                    "stored marked with the server of the death, so a recovery anywhere keeps it: " + raw);

            // Unmarked machines (old graves) read as the grave's server's, through GraveContents.of.
            if (g.placed()) h.m_177100_().m_7471_(new BlockPos(g.x(), g.y(), g.z()), false);
            // A hand-built grave from server "frost" whose contents were encoded directly, so its
            // machine was stored with no mark.
            Grave old = new Grave(UUID.randomUUID(),
                    p.m_20148_(), "Steve", "frost", "minecraft:overworld", 1, 64, 2, false,
                    1L, 1L, 0L, 0, 1, 0L,
                    new GraveContents(List.of(new GraveContents.Entry("inv:0", machine(true, null))), new CompoundTag()).encode());
            // The raw decode shows the stored stack with no mark.
            h.m_246336_(homeOf(GraveContents.decode(old.data()).entries().get(0).stack()).isEmpty(),
                    "stored unmarked");
            // GraveContents.of supplies the grave's server on read, so the same stack comes back
            // marked frost.
            h.m_246336_(homeOf(GraveContents.of(old).entries().get(0).stack()).equals("frost"),
                    "read through the grave: frost's");
        });
        h.m_177412_();
    }

    // --- the command ------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void the_admin_command_shows_sets_and_clears_the_home_of_the_machine_in_hand(GameTestHelper h) {
        // Acting as pvp; setHome takes the player, the new id and the acting name, and returns the
        // message to show.
        with(PVP, () -> {
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42415_));
            // Any other item is refused with the "Hold a Compact Machine" message.
            h.m_246336_(MachineCommands.setHome(p, PVP, "admin").startsWith("Hold a Compact Machine"),
                    "not a machine: refused");

            // An unbound machine is refused, and the refusal must not even create a tag on it.
            p.m_21008_(InteractionHand.MAIN_HAND, machine(false, null));
            h.m_246336_(MachineCommands.setHome(p, PVP, "admin").contains("no room yet")
                            && !p.m_21205_().m_41782_(),
                    "an unbound machine gets no home");

            p.m_21008_(InteractionHand.MAIN_HAND, machine(true, HUB));
            // describe reports the current mark in this exact sentence.
            h.m_246336_(MachineCommands.describe(p.m_21205_())
                            .equals("This machine's room is on hub."),
                    "shown");
            // Setting replaces hub with pvp, and the message names the old home.
            String set = MachineCommands.setHome(p, PVP, "admin");
            h.m_246336_(homeOf(p.m_21205_()).equals(PVP)
                            && set.contains("was hub"),
                    "set: " + set);
            // With the mark changed to pvp, the machine is no longer away from home on pvp.
            h.m_246336_(!CompactMachines.awayFromHome(p.m_21205_(), PVP),
                    "and it works here now");

            // Clearing removes only the home key and names the mark it removed.
            String cleared = MachineCommands.clear(p, "admin");
            h.m_246336_(!p.m_21205_().m_41783_().m_128441_("bsp_inventorysync:home")
                            && cleared.contains("was pvp"),
                    "cleared: " + cleared);
            // room_pos survives the clear, so the machine stays bound.
            h.m_246336_(p.m_21205_().m_41783_().m_128441_("room_pos"),
                    "the room is kept");
            // Clearing again finds no mark and says so, without failing.
            h.m_246336_(MachineCommands.clear(p, "admin").contains("no home mark"), "nothing more to clear");
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void the_command_runs_through_the_tree_for_level_2_only(GameTestHelper h) {
        // Acting as pvp; the commands are sent through the server's command dispatcher rather than
        // MachineCommands directly.
        with(PVP, () -> {
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            p.m_21008_(InteractionHand.MAIN_HAND, machine(true, HUB));
            Commands commands = h.m_177100_().m_7654_().m_129892_();

            // A source at level 0 must be refused, leaving hub in place.
            commands.m_230957_(p.m_20203_().m_81325_(0), "invsync machine home pvp");
            h.m_246336_(homeOf(p.m_21205_()).equals(HUB),
                    "level 0: refused, the mark unchanged");

            // At level 2 the dispatch returns 1 and the mark becomes pvp.
            int ok = commands.m_230957_(p.m_20203_().m_81325_(2),
                    "invsync machine home pvp");
            h.m_246336_(ok == 1 && homeOf(p.m_21205_()).equals(PVP), "level 2: set");

            // The clear subcommand goes through the same tree.
            commands.m_230957_(p.m_20203_().m_81325_(2), "invsync machine clear");
            h.m_246336_(!p.m_21205_().m_41783_().m_128441_("bsp_inventorysync:home"), "clear through the tree");

            // A console, which is not a player, has no hand to look at.
            int console = commands.m_230957_(h.m_177100_().m_7654_().m_129893_()
                    .m_81324_(), "invsync machine home pvp");
            h.m_246336_(console == 0, "the console has no hand: fails cleanly");
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void setting_a_home_warns_about_an_unknown_server_and_clearing_says_what_follows(GameTestHelper h) {
        // Acting as pvp, with a SyncService passed to setHome so that the ids can be checked.
        with(PVP, () -> {
            SyncService sync = new SyncService(h.m_177100_().m_7654_(), new MemoryStore(), PVP, FAST);
            // The known ids the typo check compares against.
            sync.setNetworkServers(List.of(HUB, PVP));
            ServerPlayer p = TestPlayers.mockServerPlayer(h);
            p.m_21008_(InteractionHand.MAIN_HAND, machine(true, HUB));

            // An unlisted id is still written, but the reply warns and names the
            // sync.networkServers setting.
            String typo = MachineCommands.setHome(p, "hbu", "admin", sync);
            h.m_246336_(homeOf(p.m_21205_()).equals("hbu")
                            && typo.contains("Warning") && typo.contains("sync.networkServers"),
                    "set, with a warning: " + typo);

            // A listed server, whatever its case, is taken quietly.
            String listed = MachineCommands.setHome(p, "HUB", "admin", sync);
            h.m_246336_(!listed.contains("Warning"), "a listed server (any case) sets quietly: " + listed);

            // This server itself sets quietly too.
            h.m_246336_(!MachineCommands.setHome(p, PVP, "admin", sync).contains("Warning"),
                    "this server sets quietly");

            // Without a network (sync off) the id cannot be checked, and says so.
            h.m_246336_(MachineCommands.setHome(p, HUB, "admin", null).contains("not checked"),
                    "with the sync off it says the id was not checked");

            // Clearing says what the machine counts as afterwards.
            String cleared = MachineCommands.clear(p, "admin");
            h.m_246336_(cleared.contains("counts as this server's (pvp)")
                            && cleared.contains("opens this server's room"),
                    "the clear says what it means: " + cleared);
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_machine_given_through_the_network_queue_is_marked_with_the_giving_server(GameTestHelper h) {
        // The guard stays off; the mark comes from the id GiveService is built with.
        with(null, () -> {
            MemoryStore store = new MemoryStore();
            // A give service acting as hub, on the same store the rows are then read from.
            GiveService hub = new GiveService(h.m_177100_().m_7654_(), store, HUB, 5000L);
            UUID id = UUID.randomUUID();
            ItemStack typed = machine(true, null);
            // done requires both gives to be finished already, so the rows are in the store before
            // they are read.
            done(hub.give(null, id, typed, 1, "Admin"));
            done(hub.give(null, id, machine(true, "frost"), 1, "Admin"));

            // Decodes each stored give and sorts the marks: the unmarked machine got hub and the
            // frost one was kept, so the list is "frost" then "hub".
            List<String> homes = store.gives(List.of(id)).join().stream()
                    .map(g -> homeOf(GiveService.decode(g))).sorted().toList();
            h.m_246336_(homes.equals(List.of("frost", HUB)),
                    "the row carries the giving server's mark, a mark already there kept: " + homes);

            // The command's own stack is handed on, not changed.
            h.m_246336_(!typed.m_41783_().m_128441_("bsp_inventorysync:home"), "the command's own stack is not changed");
        });
        h.m_177412_();
    }

    // --- without Compact Machines -----------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void a_server_without_compact_machines_never_marks_with_its_own_id(GameTestHelper h) {
        // Acting as hub, then the loaded flag is turned off inside the body; with() resets it to
        // null afterwards anyway.
        with(HUB, () -> {
            CompactMachines.loadedForTests(false); // the mod is not loaded here
            MemoryStore store = new MemoryStore();
            UUID id = UUID.randomUUID();
            SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB, FAST);

            // The same save path as the marking test, but with the compat reported as not loaded.
            ServerPlayer p = settled(h, hub, id);
            p.m_150109_().m_6836_(0, machine(true, null));
            hub.onLogout(p).join();
            List<String> homes = new ArrayList<>();
            collectHomes(PlayerSnapshotCodec.decode(store.latest(id).join().orElseThrow().data()), homes);
            // With the compat off, the save writes no mark anywhere.
            h.m_246336_(homes.isEmpty(), "the save leaves it unmarked: " + homes);

            Vec3 at = Vec3.m_82512_(h.m_177449_(new BlockPos(1, 2, 1)));
            ItemEntity drop = new ItemEntity(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, machine(true, null));
            h.m_177100_().m_7967_(drop);
            // Read before the entity is discarded, so the entity is gone even if the assertion
            // then fails.
            boolean dropMarked = homeOf(drop.m_32055_()).length() > 0;
            drop.m_146870_();
            h.m_246336_(!dropMarked, "a drop is not marked");

            GiveService gives = new GiveService(h.m_177100_().m_7654_(), store, HUB, 5000L);
            // A give is not marked either.
            done(gives.give(null, id, machine(true, null), 1, "Admin"));
            h.m_246336_(homeOf(GiveService.decode(store.gives(List.of(id)).join().get(0))).isEmpty(),
                    "a give is not marked");

            // A pvp service restores the unmarked snapshot and credits the server that saved it,
            // HUB, matching the older-snapshot case.
            SyncService pvp = new SyncService(h.m_177100_().m_7654_(), store, PVP, FAST);
            ServerPlayer q = settled(h, pvp, id);
            h.m_246336_(homeOf(q.m_150109_().m_8020_(0)).equals(HUB),
                    "restored: the snapshot's server");
            pvp.onLogout(q).join();
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_returned_grave_and_its_backpacks_and_danks_carry_the_graves_server(GameTestHelper h) {
        // No guard id and no SyncService (the supplier returns null); the grave's own server id
        // drives the marks here.
        with(null, () -> {
            var world = new WorldGraveStore();
            GraveService graves = new GraveService(h.m_177100_().m_7654_(),
                    world, () -> null, 2);
            UUID id = UUID.randomUUID();
            ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
            // Lets the grave service find the live player by id, so the return can put the items
            // into this player's inventory.
            graves.setLivePlayerLookup(Map.of(id, p)::get);

            // A grave holding machines: one in the inventory, one in a dank's contents.
            CompoundTag extras = new CompoundTag();
            ListTag danks = new ListTag();
            CompoundTag dank = new CompoundTag();
            CompoundTag contents = new CompoundTag();
            ListTag items = new ListTag();
            var inDank = machine(true, null).m_41739_(new CompoundTag());
            inDank.m_128405_("Slot", 0);
            items.add(inDank);
            contents.m_128365_("Items", items);
            dank.m_128405_("Frequency", 7);
            dank.m_128365_("Contents", contents);
            danks.add(dank);
            extras.m_128365_("Danks", danks);

            // The current time for both timestamps, so the grave is fresh when returned.
            long t = System.currentTimeMillis();
            Grave g = new Grave(UUID.randomUUID(), id, "Alex",
                    "frost", "minecraft:overworld", 10, 64, 10, false, t, t, 0L, 0, 1, 0L,
                    new GraveContents(List.of(new GraveContents.Entry("inv:0", machine(true, null))), extras).encode());
            // Stored in the world grave store, where the return looks it up by short id.
            world.addGrave(g).join();

            // Reading through GraveContents.of marks the machine nested in the extras with the
            // grave's server "frost", just like the inventory entries.
            var roundTripped = GraveContents.of(g); // what the recovery reads
            h.m_246336_(roundTripped.extras().m_128437_("Danks", 10).m_128728_(0)
                            .m_128469_("Contents").m_128437_("Items", 10).m_128728_(0)
                            .m_128469_("tag").m_128461_("bsp_inventorysync:home").equals("frost"),
                    "a machine in a dank's contents in the grave takes the grave's server");

            // The return itself, through the real return path.
            GraveReturn r = done(GraveActions.returnGrave(
                    graves, id, "Alex", g.shortId(), "Mod"));
            // One entry handed back: the inventory machine.
            h.m_246336_(r.returned() == 1, "returned: " + r);
            // The handed-back machine in slot 0 carries frost, the grave's server, not any other
            // id.
            h.m_246336_(homeOf(p.m_150109_().m_8020_(0)).equals("frost"),
                    "the machine handed back by the real return path is frost's: " + p.m_150109_().m_8020_(0).m_41783_());
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void machines_in_curios_backpack_and_dank_data_are_marked(GameTestHelper h) {
        // markTree is called on a bare tag, so no service or server id is involved.
        with(null, () -> {
            // The shapes Curios and a backpack mod save, built by hand.
            var curioStack = machine(true, null).m_41739_(new CompoundTag());
            curioStack.m_128405_("Slot", 0);
            CompoundTag curios = new CompoundTag();
            ListTag curioList = new ListTag();
            CompoundTag ring = new CompoundTag();
            ring.m_128359_("Identifier", "ring");
            CompoundTag stacks = new CompoundTag();
            ListTag ringItems = new ListTag();
            ringItems.add(curioStack);
            stacks.m_128365_("Items", ringItems);
            CompoundTag handler = new CompoundTag();
            handler.m_128365_("Stacks", stacks);
            ring.m_128365_("StacksHandler", handler);
            curioList.add(ring);
            curios.m_128365_("Curios", curioList);

            // The backpacks module's shape: Packs, then inventory and Items, with the machine in
            // slot 3 and an extra realCount key beside the item data.
            var packSlot = machine(true, null).m_41739_(new CompoundTag());
            packSlot.m_128405_("Slot", 3);
            packSlot.m_128405_("realCount", 1);
            ListTag packItems = new ListTag();
            packItems.add(packSlot);
            CompoundTag inventory = new CompoundTag();
            inventory.m_128365_("Items", packItems);
            CompoundTag pack = new CompoundTag();
            pack.m_128365_("inventory", inventory);
            ListTag packs = new ListTag();
            packs.add(pack);
            CompoundTag backpacks = new CompoundTag();
            backpacks.m_128365_("Packs", packs);

            CompoundTag modules = new CompoundTag();
            modules.m_128365_("curios", curios);
            modules.m_128365_("backpacks", backpacks);
            CompoundTag root = new CompoundTag();
            root.m_128365_("Modules", modules);

            // markTree must find machines in both module layouts under Modules and return their
            // count: 2, each marked hub.
            int marked = CompactMachines.markTree(root, HUB);
            List<String> homes = new ArrayList<>();
            collectHomes(root, homes);
            h.m_246336_(marked == 2 && homes.equals(List.of(HUB, HUB)),
                    "the Curios and backpack machines are marked: " + marked + " " + homes);
        });
        h.m_177412_();
    }

    /** The shipped default keeps the room history and the Curios inventory out of the network sync. */
    @GameTest(m_177046_ = EMPTY)
    public static void the_shrinking_devices_way_back_stays_on_its_server_by_default(GameTestHelper h) {
        // Checks only the config default, with no flags set, so it needs no with().
        var excluded = SyncConfig.EXCLUDE_CAPABILITIES.getDefault();
        h.m_246336_(excluded.contains("compactmachines:room_history")
                        && excluded.contains("curios:inventory"),
                "default exclusions: " + excluded);
        h.m_177412_();
    }
}
