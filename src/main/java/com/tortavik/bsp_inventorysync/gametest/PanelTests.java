/*
 * Game tests that drive the moderation panel's read and edit paths, and the sync service's
 * checkout handling beneath them, against an in-memory store. Builders assemble NBT player
 * documents by hand: alex() starts from a capture of a mock player and adds mod modules, and
 * savedAlex() stores that document as version 1 with pvp's checkout released. Several tests wrap
 * the store in a reflective proxy that delays, fakes or fails a single call, which fixes the order
 * of login, logout, claim, release and save. Every panel built here runs its work on the calling
 * thread, and now() insists each future is already complete when a check reads it.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.api.Edit;
import com.tortavik.bsp_inventorysync.api.EditResult;
import com.tortavik.bsp_inventorysync.api.ItemArea;
import com.tortavik.bsp_inventorysync.api.ItemPlace;
import com.tortavik.bsp_inventorysync.api.ItemSlot;
import com.tortavik.bsp_inventorysync.api.PlayerItems;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.panel.PanelService;
import com.tortavik.bsp_inventorysync.storage.MemoryStore;
import com.tortavik.bsp_inventorysync.storage.Presence;
import com.tortavik.bsp_inventorysync.storage.SaveCause;
import com.tortavik.bsp_inventorysync.storage.Snapshot;
import com.tortavik.bsp_inventorysync.storage.SyncStore;
import com.tortavik.bsp_inventorysync.sync.ArrivalPolicy;
import com.tortavik.bsp_inventorysync.sync.OfflineWrite;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The moderation panel's editing logic, against {@link MemoryStore} and the real sync service.
 */
@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class PanelTests {

    private static final String EMPTY = "empty";
    private static final String HUB = "hub";
    /**
     * The other server. Snapshots are saved under it, and it holds or releases the checkout
     * through direct store calls, never through a SyncService.
     */
    private static final String PVP = "pvp";

    /**
     * Fixed contents ids for the four backpacks alex() builds. Being fixed, they let tests build
     * area ids such as "backpack/" + B1 and find the matching Packs entry again in a saved
     * snapshot.
     */
    private static final UUID B1 = UUID.fromString("00000000-0000-0000-0000-0000000000b1");
    private static final UUID B2 = UUID.fromString("00000000-0000-0000-0000-0000000000b2");
    private static final UUID B3 = UUID.fromString("00000000-0000-0000-0000-0000000000b3");
    private static final UUID B4 = UUID.fromString("00000000-0000-0000-0000-0000000000b4");

    /**
     * A null sync gives the sync-off panel. online::get answers null for a player who is not in
     * the map, and that null sends reads and edits to the stored snapshot. Runnable::run runs any
     * handed-off task at once on the calling thread, so with MemoryStore the panel's futures are
     * complete when the call returns.
     */
    private static PanelService panel(GameTestHelper h, SyncService sync, Map<UUID, ServerPlayer> online) {
        return new PanelService(h.m_177100_().m_7654_(), sync, online::get, Runnable::run);
    }

    /**
     * Throws AssertionError instead of blocking. A test that leaves work pending behind a gated
     * proxy call therefore fails loudly instead of hanging. join rethrows a failed future wrapped
     * in CompletionException.
     */
    private static <T> T now(CompletableFuture<T> future) {
        if (!future.isDone()) throw new AssertionError("the future is not done yet");
        return future.join();
    }

    // ---- Document builders ---------------------------------------------------------------------

    private static CompoundTag item(String id, int count) {
        // Bare stack NBT with an id and a Count stored as a byte. Counts above 127 wrap: (byte)
        // 256 is 0 and (byte) 1000 is 1000 − 1024 = −24. Callers that need a larger count add
        // their own field, as packSlot's realCount and the dank's ExtendedCount do.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", id);
        tag.m_128344_("Count", (byte) count);
        return tag;
    }

    /**
     * A backpack stack whose tag carries only a contentsUuid. The place the read test expects for
     * each backpack follows from where one of these stacks sits: ender chest, back slot, inside
     * another pack or inside a shulker box.
     */
    private static CompoundTag backpackItem(UUID contentsUuid) {
        CompoundTag tag = item("sophisticatedbackpacks:backpack", 1);
        CompoundTag custom = new CompoundTag();
        custom.m_128362_("contentsUuid", contentsUuid);
        tag.m_128365_("tag", custom);
        return tag;
    }

    private static CompoundTag slot(int slot, CompoundTag item) {
        // The flat slot layout: the Slot number sits among the item's own fields. vanillaSlot
        // instead nests the item under an Item child.
        CompoundTag out = item.m_6426_();
        out.m_128405_("Slot", slot);
        return out;
    }

    /**
     * The backpack layout keeps the true count in realCount because Count is a byte. For 256
     * cobblestone, Count wraps to 0 while realCount holds 256. The read test expects 256 back, and
     * the edit test lowers it to 250.
     */
    private static CompoundTag packSlot(int slot, CompoundTag item, int realCount) {
        CompoundTag out = slot(slot, item);
        out.m_128405_("realCount", realCount);
        return out;
    }

    /** A slot with the item stored under an "Item" child, beside its slot number. */
    private static CompoundTag vanillaSlot(int slot, CompoundTag stack) {
        // The inventory and ender-chest Items lists in this document use this nested form. entryAt
        // finds such an entry by its Slot, and callers then read the stack from its Item child.
        CompoundTag entry = new CompoundTag();
        entry.m_128405_("Slot", slot);
        entry.m_128365_("Item", stack);
        return entry;
    }

    /** A Packs entry for a contents id, holding the given slots. */
    private static CompoundTag pack(UUID contentsUuid, CompoundTag... slots) {
        // One Packs entry: a top-level Uuid, and Contents holding an inventory with the given
        // Items and a Size of 27, plus an empty upgradeInventory. The read test expects each
        // backpack area to be 27 slots.
        CompoundTag inventory = new CompoundTag();
        ListTag items = new ListTag();
        for (CompoundTag slot : slots) items.add(slot);
        inventory.m_128365_("Items", items);
        inventory.m_128405_("Size", 27);

        CompoundTag contents = new CompoundTag();
        contents.m_128365_("inventory", inventory);
        contents.m_128365_("upgradeInventory", new CompoundTag());

        CompoundTag entry = new CompoundTag();
        entry.m_128362_("Uuid", contentsUuid);
        entry.m_128365_("Contents", contents);
        return entry;
    }

    /**
     * Alex's snapshot, captured from a mock player, with entries added by hand: an item of a mod
     * that is not installed, a shulker box holding a backpack, a dank, a backpack in the ender
     * chest, Curios, backpacks and dank storage.
     */
    private static CompoundTag alex(GameTestHelper h, UUID id) {
        // Starts from a real capture, so the vanilla modules (inventory, armour, offhand, cursor,
        // ender chest, vitals) are in the codec's own shape. Only the mod modules added below are
        // built by hand.
        ServerPlayer player = TestPlayers.mockServerPlayer(h, id);
        // Slot 9 gets 10 of one item and slot 0 gets 60 of another. The add test tops the 60 up to
        // 64 and spills the rest. Slot 39 is read back as the armour area's slot 3.
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_41905_, 10));
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 60));
        player.m_150109_().m_6836_(39, new ItemStack(Items.f_42468_));
        // The ender chest's slot 0 holds 5. The read test checks this count, and the live test's
        // ender-chest add goes into the same slot on a different player.
        player.m_36327_().m_6836_(0, new ItemStack(Items.f_42415_, 5));
        player.m_21153_(13f);

        // From here on, the captured document is extended in place. module() gives the live
        // inventory and ender-chest compounds, so the entries added below land in the document
        // that is returned.
        CompoundTag document = PlayerSnapshotCodec.capture(player);

        // An item of a mod that is not installed, put in by hand.
        ListTag inventoryItems = PlayerSnapshotCodec.module(document, "inventory").m_128437_("Items", 10);
        // This is the inventory module's Items list, so slots 20, 7 and 4 below
        // are inventory slots.
        inventoryItems.add(vanillaSlot(20, item("nosuchmod:widget", 3)));

        // A shulker box holding backpack B4.
        CompoundTag shulker = item("minecraft:shulker_box", 1);
        // A shulker box keeps its contents under tag, then BlockEntityTag, then Items. The
        // backpack inside it gives B4 a place of inventory slot 7 with minecraft:shulker_box as
        // the container in between.
        CompoundTag shulkerTag = new CompoundTag();
        CompoundTag blockEntityTag = new CompoundTag();
        ListTag shulkerItems = new ListTag();
        shulkerItems.add(slot(0, backpackItem(B4)));
        blockEntityTag.m_128365_("Items", shulkerItems);
        shulkerTag.m_128365_("BlockEntityTag", blockEntityTag);
        shulker.m_128365_("tag", shulkerTag);
        inventoryItems.add(vanillaSlot(7, shulker));

        // A dank item in the inventory, tagged with frequency 5.
        CompoundTag dank = item("dankstorage:dank_1", 1);
        // The dank item links to its storage by the frequency in its settings. That 5 must equal
        // the Frequency of the Danks entry below, which yields the area id dank/5 with its place
        // at inventory slot 4.
        CompoundTag dankTag = new CompoundTag();
        CompoundTag dankSettings = new CompoundTag();
        dankSettings.m_128405_("dankstorage:frequency", 5);
        dankTag.m_128365_("settings", dankSettings);
        dank.m_128365_("tag", dankTag);
        inventoryItems.add(vanillaSlot(4, dank));

        // An ender chest holding backpack B1.
        PlayerSnapshotCodec.module(document, "ender_chest").m_128437_("Items", 10)
                .add(vanillaSlot(2, backpackItem(B1)));

        // Curios: a gold ingot in a ring, a backpack (B2) on the back.
        CompoundTag modules = document.m_128469_("Modules");
        // Each Curios entry pairs an identifier with a stacks handler. ring is built with
        // HasCosmetic true and back with false. The read test expects a curios_cosmetic area for
        // ring only.
        ListTag identifiers = new ListTag();
        identifiers.add(curiosType("ring", true, slot(0, item("minecraft:gold_ingot", 1))));
        identifiers.add(curiosType("back", false, slot(0, backpackItem(B2))));
        // The identifier list sits under Curios inside another Curios compound, and that compound
        // is stored as the curios module. The expected area ids depend on this nesting.
        CompoundTag data = new CompoundTag();
        data.m_128365_("Curios", identifiers);
        CompoundTag curios = new CompoundTag();
        curios.m_128365_("Curios", data);
        modules.m_128365_("curios", curios);

        // Backpacks: B1 (cobblestone and torches), B2 (holding B3), B3, B4 (empty).
        ListTag packs = new ListTag();
        // B1 sits in the ender chest, B2 on the back, B3 inside B2 and B4 inside the shulker box.
        // The Packs entries themselves carry no place: each place comes from where the matching
        // backpack stack was found.
        packs.add(pack(B1,
                packSlot(0, item("minecraft:cobblestone", 256), 256), // a real count, not a byte
                packSlot(1, item("minecraft:torch", 5), 5)));
        // B2's slot 3 holds the backpack stack for B3, so B3's place is backpack/B2, slot 3.
        // realCount 1 matches the single stack.
        packs.add(pack(B2, packSlot(3, backpackItem(B3), 1)));
        packs.add(pack(B3, packSlot(0, item("minecraft:apple", 2), 2)));
        // B4 is an empty pack. It still shows as an area, and it is the target of the refused
        // offline add.
        packs.add(pack(B4));
        CompoundTag backpacks = new CompoundTag();
        backpacks.m_128365_("Packs", packs);
        modules.m_128365_("backpacks", backpacks);

        // Dank storage for frequency 5: dirt with an extended count, a ghost item and the stats.
        CompoundTag dirt = slot(0, item("minecraft:dirt", 1000));
        dirt.m_128405_("ExtendedCount", 1000);
        CompoundTag dankData = new CompoundTag();
        ListTag dankItems = new ListTag();
        dankItems.add(dirt);
        dankData.m_128365_("Items", dankItems);
        // A ghost item and the stats ride along with the dank's contents. The read test expects
        // DankStats "four" to give a 36-slot area.
        ListTag ghostItems = new ListTag();
        ghostItems.add(slot(1, item("minecraft:stone", 1)));
        dankData.m_128365_("GhostItems", ghostItems);
        dankData.m_128359_("DankStats", "four");
        CompoundTag danks = new CompoundTag();
        CompoundTag dankWrapper = new CompoundTag();
        // Frequency links this storage to the dank item above, which is tagged with the same 5.
        // The area id dank/5 is built from it.
        dankWrapper.m_128405_("Frequency", 5);
        dankWrapper.m_128365_("Contents", dankData);
        ListTag dankList = new ListTag();
        dankList.add(dankWrapper);
        danks.m_128365_("Danks", dankList);
        modules.m_128365_("dank", danks);

        return document;
    }

    /**
     * Builds one Curios entry: the given items in a two-slot Stacks handler, an empty two-slot
     * Cosmetics handler, the HasCosmetic flag and a saved base size of 2. The read test expects
     * the ring area to report a size of 2.
     */
    private static CompoundTag curiosType(String identifier, boolean hasCosmetic, CompoundTag... items) {
        CompoundTag handler = new CompoundTag();

        ListTag stacks = new ListTag();
        for (CompoundTag item : items) stacks.add(item);
        CompoundTag stackHandler = new CompoundTag();
        stackHandler.m_128365_("Items", stacks);
        stackHandler.m_128405_("Size", 2);
        handler.m_128365_("Stacks", stackHandler);

        CompoundTag cosmetic = new CompoundTag();
        cosmetic.m_128365_("Items", new ListTag());
        cosmetic.m_128405_("Size", 2);
        handler.m_128365_("Cosmetics", cosmetic);

        handler.m_128379_("HasCosmetic", hasCosmetic);
        handler.m_128405_("SavedBaseSize", 2);

        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Identifier", identifier);
        entry.m_128365_("StacksHandler", handler);
        return entry;
    }

    /** Saves Alex as version 1, last on {@link #PVP}, and lets the player go again. */
    private static Snapshot savedAlex(GameTestHelper h, MemoryStore store, UUID id) {
        // Every caller passes a new MemoryStore and a random id, so this save comes back as
        // version 1. The edits below pass 1 as the version they read.
        Snapshot v1 = store.save(id, PVP, SaveCause.LOGOUT,
                PlayerSnapshotCodec.encode(alex(h, id))).join();
        // Holding and then releasing leaves a presence row that is offline and names pvp, as a
        // logout from pvp would. Edits from hub then find the player offline and free to claim.
        store.setPresence(id, PVP, true).join();  // pvp holds the checkout...
        store.setPresence(id, PVP, false).join(); // ...and releases it.
        return v1;
    }

    /**
     * Decodes the whole snapshot on each call. Tests use it to compare one module between two
     * versions.
     */
    private static CompoundTag moduleOf(Snapshot snapshot, String id) {
        return PlayerSnapshotCodec.module(PlayerSnapshotCodec.decode(snapshot.data()), id);
    }

    /**
     * Searches by the Slot field, not by list position. alex() appends entries (slots 20, 7, 4)
     * after the captured ones, so position says nothing about slot. Returns null when no entry has
     * that slot, and the live test checks for null before reading Count.
     */
    private static CompoundTag entryAt(ListTag tags, int slot) {
        for (Tag tag : tags) {
            if (((CompoundTag) tag).m_128451_("Slot") == slot) return (CompoundTag) tag;
        }
        return null;
    }

    // ---- The checkout --------------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void the_checkout_is_taken_only_when_no_other_server_holds_it(GameTestHelper h) {
        // claim takes the checkout only when no other server holds the player online. A refused
        // claim returns the holder's presence and writes nothing, and a claim by the server
        // already holding the player succeeds again.
        MemoryStore store = new MemoryStore();
        UUID id = UUID.randomUUID();

        // Nobody holds them: taken.
        Presence first = store.claim(id, HUB).join();
        h.m_246336_(first.online() && first.serverId().equals(HUB), "an unknown player is taken: " + first);

        // Taken again by this server: nothing to take.
        h.m_246336_(store.claim(id, HUB).join().serverId().equals(HUB), "taken again by the same server");

        // Held by another server: refused, and the claim names that server.
        store.setPresence(id, HUB, false).join();
        // Hub lets go first, so pvp's online row is the only hold on the player when hub tries
        // again.
        store.setPresence(id, PVP, true).join();
        Presence refused = store.claim(id, HUB).join();
        h.m_246336_(refused.online() && refused.serverId().equals(PVP),
                "held by pvp: the claim says so and changes nothing: " + refused);
        // Checked in the store as well as in the returned value, so the refused claim is known to
        // have changed nothing.
        h.m_246336_(store.presence(id).join().orElseThrow().serverId().equals(PVP),
                "pvp still holds them");

        // Released again: taken.
        store.setPresence(id, PVP, false).join();
        h.m_246336_(store.claim(id, HUB).join().serverId().equals(HUB), "free again: taken");
        h.m_177412_();
    }

    /**
     * An arrival whose first presence read was faked as empty must still go by the claim's answer:
     * it keeps waiting while pvp holds the player, then restores the version pvp saved just before
     * releasing.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void an_arrival_that_loses_the_checkout_to_an_offline_change_waits_and_gets_the_change(
            GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        UUID id = UUID.randomUUID();
        // v1 on pvp: 10 stone. pvp holds the checkout.
        ServerPlayer stale = TestPlayers.mockServerPlayer(h, id);
        stale.m_150109_().m_6836_(0, new ItemStack(Items.f_41905_, 10));
        // Version 1, with 10 of the item in slot 0, saved under pvp, which then holds the
        // checkout.
        store.save(id, PVP, SaveCause.LOGOUT, PlayerSnapshotCodec.encode(PlayerSnapshotCodec.capture(stale))).join();
        store.setPresence(id, PVP, true).join();

        // hub's first read of the checkout is stale and sees nobody holding it; everything else
        // reaches the real store.
        boolean[] staleReadPending = {true};
        // A dynamic proxy of SyncStore. Each call is forwarded to the MemoryStore by reflection,
        // and InvocationTargetException is unwrapped so callers see the store's own exception, not
        // the reflective wrapper.
        SyncStore hubView = (SyncStore) Proxy.newProxyInstance(SyncStore.class.getClassLoader(),
                new Class<?>[] {SyncStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("presence") && staleReadPending[0]) {
                        staleReadPending[0] = false;
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                    try {
                        return method.invoke(store, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), hubView, HUB,
                new ArrivalPolicy(60_000L, false));

        ServerPlayer arrived = TestPlayers.mockServerPlayer(h, id);
        // onLogin only schedules the arrival, and each tick advances it. This lets the test change
        // the store between ticks.
        hub.onLogin(arrived, 0L);
        hub.tick(1L); // the claim was observed while pvp still held: nothing is restored
        h.m_246336_(SyncService.isSyncing(id), "still waiting: pvp holds the checkout");
        h.m_246336_(store.presence(id).join().orElseThrow().serverId().equals(PVP),
                "pvp's checkout was not taken over");

        // A second tick with pvp still holding leaves the player syncing. The arrival keeps
        // waiting rather than giving up.
        hub.tick(2L);
        h.m_246336_(SyncService.isSyncing(id), "still waiting while pvp writes");
        // pvp writes a change, v2 with 4 stone, and releases them.
        ServerPlayer edited = TestPlayers.mockServerPlayer(h, id);
        // 4 in slot 0 tells v2 apart from v1's 10. Arriving with 4 shows the restore read the
        // store after pvp's save and release.
        edited.m_150109_().m_6836_(0, new ItemStack(Items.f_41905_, 4));
        store.save(id, PVP, SaveCause.ADMIN, PlayerSnapshotCodec.encode(PlayerSnapshotCodec.capture(edited)))
                .join();
        store.setPresence(id, PVP, false).join();

        // Third tick: pvp has released, so the claim succeeds, v2 is restored and hub becomes the
        // holder.
        hub.tick(3L);
        h.m_246336_(!SyncService.isSyncing(id), "arrived after the release");
        h.m_246336_(arrived.m_150109_().m_8020_(0).m_41613_() == 4,
                "with the change (v2), not the snapshot before it: " + arrived.m_150109_().m_8020_(0));
        h.m_246336_(store.presence(id).join().orElseThrow().serverId().equals(HUB), "hub holds them now");

        // Lets the arrived player go again, releasing hub's checkout.
        hub.onLogout(arrived);
        h.m_177412_();
    }

    /**
     * While tryBeginWrite holds a write for a player on this server, an arrival of that player
     * only waits. Ending the write lets it arrive on the next tick.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void an_arrival_here_waits_while_this_server_writes_an_offline_change(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB,
                new ArrivalPolicy(60_000L, false));
        UUID id = UUID.randomUUID();
        h.m_246336_(hub.tryBeginWrite(id), "the write starts");

        ServerPlayer arrived = TestPlayers.mockServerPlayer(h, id);
        hub.onLogin(arrived, 0L);
        hub.tick(1L); // our own change is still being written: the arrival waits
        h.m_246336_(SyncService.isSyncing(id) && hub.saving(id), "waits for the write");

        // Closing the hold is what lets the arrival finish. The tick after it completes the
        // restore.
        hub.endWrite(id);
        hub.tick(2L); // the write has ended
        h.m_246336_(!SyncService.isSyncing(id), "arrives once it is written");
        hub.onLogout(arrived);
        h.m_177412_();
    }

    /**
     * OfflineWrite.run keeps its write hold, and its answer, until the release of the presence it
     * claimed has reached the store. A player held elsewhere gets the elsewhere answer with
     * nothing claimed or released.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void the_write_hold_ends_only_after_the_release_has_landed(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        // The release of our presence is slow. Only the release: everything else lands.
        CompletableFuture<Void> release = new CompletableFuture<>();
        SyncStore racing = (SyncStore) Proxy.newProxyInstance(SyncStore.class.getClassLoader(),
                new Class<?>[] {SyncStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setPresence") && Boolean.FALSE.equals(args[2])) {
                        return release.thenCompose(v -> store.setPresence((UUID) args[0], (String) args[1], false));
                    }
                    try {
                        return method.invoke(store, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), racing, HUB);
        UUID id = UUID.randomUUID();

        // OfflineWrite.run takes three answers: one for busy, one given the presence when another
        // server holds the player, and the write itself. Here the write completes at once, but the
        // answer waits for the delayed release.
        CompletableFuture<String> out =
                OfflineWrite.run(hub, id, () -> CompletableFuture.completedFuture("busy"),
                        absent -> CompletableFuture.completedFuture("elsewhere"),
                        () -> CompletableFuture.completedFuture("written"));
        // A second change while the first is still held is busy.
        String second = now(OfflineWrite.run(hub, id, () -> CompletableFuture.completedFuture("busy"),
                        absent -> CompletableFuture.completedFuture("elsewhere"),
                        () -> CompletableFuture.completedFuture("written")));
        // The first run's hold is still open because its release has not landed, so the second run
        // answers busy at once.
        h.m_246336_("busy".equals(second), "a second change of the same player on this server is busy");
        // Until the release lands, the answer is incomplete and saving(id) stays true. No second
        // change or arrival can therefore start while the store still shows hub as the holder.
        h.m_246336_(out.isDone() == false && hub.saving(id), "the answer and the end of the hold wait for the release");
        h.m_246336_(store.presence(id).join().orElseThrow().online(), "still held while the release is on its way");

        // Completing the gate lets the release reach the store. That completes the answer and ends
        // the hold in the same step.
        release.complete(null);

        h.m_246336_(out.isDone() && "written".equals(out.join()) && !hub.saving(id), "then both");
        h.m_246336_(!store.presence(id).join().orElseThrow().online(), "released");

        // Held on another server: nothing is written, nothing is released.
        store.setPresence(id, PVP, true).join();
        // With pvp online, run takes the elsewhere branch with pvp's presence, so the answer is
        // "on pvp" and no write or release follows.
        CompletableFuture<String> elsewhere =
                OfflineWrite.run(hub, id, () -> CompletableFuture.completedFuture("busy"),
                        absent -> CompletableFuture.completedFuture("on " + absent.serverId()),
                        () -> CompletableFuture.completedFuture("written"));
        h.m_246336_("on pvp".equals(now(elsewhere)) && !hub.saving(id), "held by pvp: nothing written, nothing released");
        h.m_246336_(store.presence(id).join().orElseThrow().serverId().equals(PVP), "pvp's checkout untouched");
        h.m_177412_();
    }

    // ---- Reading the current copy --------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void the_panel_reads_an_offline_players_snapshot_with_curios_backpacks_and_danks(GameTestHelper h) {
        // A full offline read of the alex document: the area list and its order, counts above a
        // byte, a missing mod's item, which areas can be added to or taken from, and where each
        // container sits.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();
        // v1 is pvp's logout save. The panel's online map is empty, so the read comes from this
        // snapshot.
        Snapshot v1 = savedAlex(h, store, id);

        // With no local player, read falls back to the store. Online, live, version, server and
        // saved time all come from v1 and the released presence row.
        PlayerItems items = now(panel(h, hub, Map.of()).read(id)).orElseThrow();
        h.m_246336_(!items.online() && !items.live() && items.version() == v1.version()
                        && items.serverId().equals(PVP) && items.savedAt() == v1.savedAt(),
                "offline, from v1, last on pvp: " + items.online() + " " + items.live() + " v" + items.version()
                        + " " + items.serverId());

        // Every area, in the order the panel shows them.
        List<String> ids = items.areas().stream().map(ItemArea::id).toList();
        // The vanilla areas come first, then Curios per identifier with a cosmetic area only where
        // HasCosmetic is set, then backpacks B1 to B4, then dank/5.
        h.m_246336_(ids.equals(List.of("inventory", "armor", "offhand", "cursor", "ender_chest", "curios/ring",
                "curios_cosmetic/ring", "curios/back", "backpack/" + B1, "backpack/" + B2, "backpack/" + B3,
                "backpack/" + B4, "dank/5")), "areas in order: " + ids);

        // The inventory, with the unknown mod's item named.
        ItemArea inventory = items.area("inventory").orElseThrow();
        // Size 36, slot 9 holding 10, and addable: offline adds are allowed into the inventory.
        h.m_246336_(inventory.size() == 36 && inventory.slot(9).stack().m_150930_(Items.f_41905_)
                        && inventory.slot(9).stack().m_41613_() == 10 && inventory.addable(),
                "inventory");
        // The uninstalled mod's item still shows a count of 3, and missingItem keeps its id so the
        // panel can name it.
        h.m_246336_("nosuchmod:widget".equals(inventory.slot(20).missingItem())
                        && inventory.slot(20).stack().m_41613_() == 3,
                "a missing mod's item is named: " + inventory.slot(20));

        // Armour: items can be taken, not added.
        ItemArea armour = items.area("armor").orElseThrow();
        // Captured slot 39 reads as armour slot 3. Armour can be emptied but not filled.
        h.m_246336_(armour.slot(3).stack().m_150930_(Items.f_42468_) && !armour.addable(),
                "armour, head in slot 3, remove only");

        // The ender chest.
        ItemArea ender = items.area("ender_chest").orElseThrow();
        h.m_246336_(ender.size() == 27 && ender.slot(0).stack().m_41613_() == 5, "ender chest");

        // Curios: a ring (with its cosmetic layer) and a back slot.
        h.m_246336_(items.area("curios/ring").orElseThrow().slot(0).stack().m_150930_(Items.f_42417_)
                        && items.area("curios/ring").orElseThrow().size() == 2
                        && items.area("curios/ring").orElseThrow().kind() == ItemArea.Kind.CURIOS
                        && items.area("curios/ring").orElseThrow().key().equals("ring"),
                "a Curios ring");

        // Backpack B1: a saved count above a byte.
        ItemArea b1 = items.area("backpack/" + B1).orElseThrow();
        // B1's slot 0 reads 256 from realCount, although its Count byte wrapped to 0.
        h.m_246336_(b1.size() == 27 && b1.slot(0).stack().m_150930_(Items.f_42594_)
                        && b1.slot(0).stack().m_41613_() == 256,
                "256 cobblestone, above a byte: " + b1.slot(0));

        // The dank: tier four, with an extended count.
        ItemArea dank = items.area("dank/5").orElseThrow();
        // 1000 comes from ExtendedCount, since the byte Count wrapped to −24. Size 36 matches the
        // tier-four stats.
        h.m_246336_(dank.size() == 36 && dank.slot(0).stack().m_41613_() == 1000, "a tier-four dank with 1000 dirt");

        // In a snapshot, backpacks and danks only give items up.
        h.m_246336_(!b1.addable() && b1.removable() && !dank.addable(),
                "in a snapshot, backpacks and danks only give items up");

        // Where each container is, derived from the snapshot.
        h.m_246336_(new ItemPlace("ender_chest", 2, List.of()).equals(b1.place()), "B1 in the ender chest: " + b1.place());
        h.m_246336_(new ItemPlace("curios/back", 0, List.of()).equals(
                items.area("backpack/" + B2).orElseThrow().place()), "B2 on the back");
        h.m_246336_(new ItemPlace("backpack/" + B2, 3, List.of()).equals(
                items.area("backpack/" + B3).orElseThrow().place()), "B3 inside B2");
        // B4's stack lies in a shulker box in inventory slot 7, so the box's id appears in the
        // path.
        h.m_246336_(new ItemPlace("inventory", 7, List.of("minecraft:shulker_box")).equals(
                items.area("backpack/" + B4).orElseThrow().place()),
                "B4 inside a shulker box: " + items.area("backpack/" + B4).orElseThrow().place());
        h.m_246336_(new ItemPlace("inventory", 4, List.of()).equals(dank.place()), "the dank in the inventory");

        // Nobody, nowhere: empty.
        h.m_246336_(now(panel(h, hub, Map.of()).read(UUID.randomUUID())).isEmpty(), "nobody with no data: empty");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_player_on_another_server_is_read_from_their_snapshot_and_named_there(GameTestHelper h) {
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();
        // spawn writes v1, but pvp holds the presence. The read reports the holder, not the server
        // that saved it.
        store.save(id, "spawn", SaveCause.LOGOUT, PlayerSnapshotCodec.encode(alex(h, id))).join();
        store.setPresence(id, PVP, true).join();

        // spawn saved them last; pvp holds them now.
        PlayerItems items = now(panel(h, hub, Map.of()).read(id)).orElseThrow();
        h.m_246336_(items.online() && !items.live() && items.serverId().equals(PVP) && items.version() == 1L,
                "online on pvp (not spawn, which saved it), read from v1: " + items.serverId());

        // With synchronisation off, there is no checkout to know and no snapshot to read.
        h.m_246336_(now(panel(h, null, Map.of()).read(id)).isEmpty(), "sync off and not here: nothing to read");
        h.m_177412_();
    }

    // ---- Editing an offline copy ---------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void an_offline_change_is_saved_as_an_admin_snapshot_with_the_old_version_pinned(GameTestHelper h) {
        // An offline edit claims the checkout, checks the version, saves the change as an ADMIN
        // snapshot noted with the editor, pins the version it replaced and releases. Only the
        // edited entry changes.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();
        Snapshot v1 = savedAlex(h, store, id);
        PanelService panel = panel(h, hub, Map.of());

        // Take six cobblestone out of backpack B1.
        EditResult done = now(panel.edit(id, 1, Edit.remove("backpack/" + B1, 0, new ItemStack(Items.f_42594_), 6),
                "Mod"));
        // The edit passes the version it read (1). The result names the new version 2, the pinned
        // version 1 and hub, which made the change.
        h.m_246336_(done.ok() && done.version() == 2 && done.pinnedVersion() == 1 && done.serverId().equals(HUB),
                "done: " + done);

        // The new snapshot keeps pvp as its server id, the server of v1, while its cause is ADMIN.
        Snapshot v2 = store.latest(id).join().orElseThrow();
        h.m_246336_(v2.version() == 2 && v2.cause() == SaveCause.ADMIN && v2.serverId().equals(PVP),
                "an admin snapshot under pvp, the server of the snapshot it changes, so pvp's dank frequencies are renumbered anywhere else: "
                        + v2);

        // It says who did it, with the old version intact and pinned.
        h.m_246336_("panel: Mod".equals(PlayerSnapshotCodec.note(PlayerSnapshotCodec.decode(v2.data()))),
                "noted with who made it");
        // Pinning v1 keeps the state before the edit. The version-moved test checks that a refused
        // edit pins nothing.
        h.m_246336_(store.snapshot(id, 1).join().orElseThrow().pinned(), "the old version is pinned");

        // It claimed the checkout and gave it back.
        Presence after = store.presence(id).join().orElseThrow();
        // The presence row now names hub and is offline: the edit claimed the checkout to write
        // and released it afterwards.
        h.m_246336_(!after.online() && after.serverId().equals(HUB), "hub claimed the checkout and released it: " + after);

        // Six taken; the rest untouched.
        ListTag beforeEntries = entryList(v1);
        ListTag afterEntries = entryList(v2);
        // 256 − 6 = 250, written back to realCount, the backpack's own count field.
        h.m_246336_(entryAt(afterEntries, 0).m_128451_("realCount") == 250,
                "250 cobblestone left, in the mod's own count: " + entryAt(afterEntries, 0));
        // The torch entry compares equal to the one before, so the edit rewrote only slot 0.
        h.m_246336_(entryAt(afterEntries, 1).equals(entryAt(beforeEntries, 1)), "the torch slot untouched");

        // Every other module is untouched.
        h.m_246336_(moduleOf(v2, "vitals").equals(moduleOf(v1, "vitals"))
                && moduleOf(v2, "curios").equals(moduleOf(v1, "curios")), "every other module untouched");

        // A missing mod's item can be edited too.
        PlayerItems read2 = now(panel.read(id)).orElseThrow();
        // The next edit reads again and passes version 2, the version the previous edit produced.
        ItemArea inventory = read2.area("inventory").orElseThrow();
        // Passes the stack the panel read for slot 20, so the remove names the same item the panel
        // showed.
        EditResult widget = now(panel.edit(id, 2, Edit.remove("inventory", 20, inventory.slot(20).stack(), 1),
                "Mod"));
        h.m_246336_(widget.ok(), "a missing mod's item can be removed: " + widget);
        CompoundTag leftBehind = entryAt(PlayerSnapshotCodec.module(PlayerSnapshotCodec.decode(
                        store.latest(id).join().orElseThrow().data()), "inventory")
                .m_128437_("Items", 10), 20).m_128469_("Item");
        // 3 − 1 = 2 left, saved under the original id nosuchmod:widget.
        h.m_246336_(leftBehind.m_128461_("id").equals("nosuchmod:widget")
                && leftBehind.m_128445_("Count") == 2,
                "and the rest goes back as the original item: " + leftBehind);

        // A Curios slot can be emptied.
        EditResult ring = now(panel.edit(id, 3, Edit.remove("curios/ring", 0, new ItemStack(Items.f_42417_), 1),
                "Mod"));
        // This edit passes version 3 and empties ring slot 0. The next read shows the slot empty.
        h.m_246336_(ring.ok(), "a Curios slot can be emptied: " + ring);
        h.m_246336_(now(panel.read(id)).orElseThrow().area("curios/ring").orElseThrow().slot(0).isEmpty(),
                "the ring is gone");
        h.m_177412_();
    }

    /**
     * Finds B1's Packs entry by its Uuid and returns its inventory Items. Throws if no entry has
     * B1's id.
     */
    private static ListTag entryList(Snapshot snapshot) {
        for (Tag pack : moduleOf(snapshot, "backpacks").m_128437_("Packs", 10)) {
            CompoundTag b = (CompoundTag) pack;
            if (b.m_128342_("Uuid").equals(B1)) {
                return b.m_128469_("Contents").m_128469_("inventory").m_128437_("Items", 10);
            }
        }
        throw new AssertionError("no B1");
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_offline_change_is_refused_when_the_version_moved(GameTestHelper h) {
        // A save that lands between the panel's read and its edit moves the version. The edit must
        // then be refused without saving or pinning, and still release what it claimed.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();
        Snapshot v1 = savedAlex(h, store, id);

        // Someone's change lands between reading and saving.
        store.save(id, PVP, SaveCause.LOGOUT, v1.data()).join();

        // The edit passes v1 as the version it read, but v2 now exists, so it is refused as
        // CHANGED with a message naming both versions.
        EditResult result = now(panel(h, hub, Map.of())
                .edit(id, 1, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 1), "Mod"));
        h.m_246336_(result.outcome() == EditResult.Outcome.CHANGED && result.message().contains("now v2, read v1"),
                "refused: " + result);
        // Neither a v3 nor a pin: the version mismatch stops the edit before anything is written.
        h.m_246336_(store.latest(id).join().orElseThrow().version() == 2
                && !store.snapshot(id, 1).join().orElseThrow().pinned(), "nothing saved or pinned");

        // hub claimed it, then released it, and the write ended.
        Presence presence = store.presence(id).join().orElseThrow();
        // Even the refused edit went through the claim, so hub is the last holder, now offline,
        // and the write hold is closed.
        h.m_246336_(!presence.online() && presence.serverId().equals(HUB) && !hub.saving(id),
                "claimed by hub, then released; the hold ended: " + presence);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_offline_change_is_refused_while_the_player_is_online_on_another_server(GameTestHelper h) {
        // An offline edit is refused as ONLINE while another server holds the player, as BUSY
        // while this server has a write open, and as FAILED with sync off.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();
        savedAlex(h, store, id);
        // pvp goes online holding the player, so an offline edit from hub must not touch the
        // store.
        store.setPresence(id, PVP, true).join();

        EditResult result = now(panel(h, hub, Map.of())
                .edit(id, 1, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 1), "Mod"));
        // ONLINE, and the result names the holder. The version and the presence in the store are
        // unchanged.
        h.m_246336_(result.outcome() == EditResult.Outcome.ONLINE && result.serverId().equals(PVP),
                "online on pvp: " + result);
        h.m_246336_(store.latest(id).join().orElseThrow().version() == 1, "nothing saved");
        h.m_246336_(store.presence(id).join().orElseThrow().serverId().equals(PVP)
                && store.presence(id).join().orElseThrow().online(), "pvp still holds them");

        // While this server writes a change of theirs: busy.
        store.setPresence(id, PVP, false).join();
        // tryBeginWrite succeeds once and then fails, so at most one write per player is open on
        // this server. The panel edit made inside that hold answers BUSY.
        h.m_246336_(hub.tryBeginWrite(id) && !hub.tryBeginWrite(id), "one write at a time on this server");
        EditResult busy = now(panel(h, hub, Map.of())
                .edit(id, 1, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 1), "Mod"));
        // Ends the hold the check above opened, so the sync-off case below is judged on its own.
        hub.endWrite(id);
        h.m_246336_(busy.outcome() == EditResult.Outcome.BUSY, "busy: " + busy);

        // Sync off: failed.
        h.m_246336_(now(panel(h, null, Map.of())
                        .edit(id, 1, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 1), "Mod"))
                .outcome() == EditResult.Outcome.FAILED, "sync off: failed");
        h.m_177412_();
    }

    // ---- Adding, and live editing --------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void adds_go_onto_like_items_then_empty_slots_all_or_nothing_and_only_where_allowed(GameTestHelper h) {
        // Offline adds fill matching stacks first, then empty slots. Each edit is whole or
        // nothing, and backpacks, danks, armour and Curios only give items up.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();
        savedAlex(h, store, id);
        PanelService panel = panel(h, hub, Map.of());

        // The inventory: top up the 60 first, then spill into the first free slots.
        EditResult added = now(panel.edit(id, 1, Edit.add("inventory", new ItemStack(Items.f_42415_, 70)), "Mod"));
        h.m_246336_(added.ok(), "added: " + added);
        ItemArea inventory = now(panel.read(id)).orElseThrow().area("inventory").orElseThrow();
        // 70 added: 4 take slot 0 from 60 to 64, leaving 66; then 64 go into slot 1 and 2 into
        // slot 2, the first empty slots.
        h.m_246336_(inventory.slot(0).stack().m_41613_() == 64
                && inventory.slot(1).stack().m_150930_(Items.f_42415_) && inventory.slot(1).stack().m_41613_() == 64
                && inventory.slot(2).stack().m_41613_() == 2,
                "4 onto the 60, then 64 and 2 in the first empty slots: " + inventory.slot(0) + " "
                        + inventory.slot(1) + " " + inventory.slot(2));

        // Dank storage and backpacks are never added to offline.
        EditResult dank = now(panel.edit(id, 2, Edit.add("dank/5", new ItemStack(Items.f_42329_, 10)), "Mod"));
        // Both adds are refused offline, since neither area takes adds in a snapshot.
        EditResult backpack = now(panel.edit(id, 2, Edit.add("backpack/" + B4, new ItemStack(Items.f_42584_)), "Mod"));
        h.m_246336_(dank.outcome() == EditResult.Outcome.REFUSED && backpack.outcome() == EditResult.Outcome.REFUSED,
                "offline, danks and backpacks only give items up: " + dank + " " + backpack);

        // And taking from dank storage offline is allowed.
        EditResult take = now(panel.edit(id, 2, Edit.remove("dank/5", 0, new ItemStack(Items.f_42329_), 400), "Mod"));
        // 1000 − 400 = 600 left in the dank's slot 0, saved as v3 and read back.
        h.m_246336_(take.ok()
                && now(panel.read(id)).orElseThrow().area("dank/5").orElseThrow().slot(0).stack().m_41613_() == 600,
                "but give them up: " + take);

        // All or nothing: 640 items do not fit, and nothing is saved.
        EditResult noRoom = now(panel.edit(id, 3, Edit.add("inventory", new ItemStack(Items.f_42584_, 640)), "Mod"));
        // The free slots cannot take 640 (40 stacks, per the message), so nothing is placed and
        // the latest version stays 3.
        h.m_246336_(noRoom.outcome() == EditResult.Outcome.NO_ROOM
                && store.latest(id).join().orElseThrow().version() == 3,
                "40 stacks do not fit the free slots: nothing added: " + noRoom);

        // An item carrying a backpack's contents id is refused.
        ItemStack named = new ItemStack(Items.f_42009_);
        named.m_41784_().m_128362_("contentsUuid", B1);
        EditResult teleport = now(panel.edit(id, 3, Edit.add("inventory", named), "Mod"));
        h.m_246336_(teleport.outcome() == EditResult.Outcome.REFUSED, "an item carrying a backpack's contents id is refused: " + teleport);

        // Armour and Curios slots only give items up.
        EditResult armour = now(panel.edit(id, 3, Edit.add("armor", new ItemStack(Items.f_42471_)), "Mod"));
        h.m_246336_(armour.outcome() == EditResult.Outcome.REFUSED, "armour only gives items up: " + armour);
        h.m_246336_(now(panel.edit(id, 3, Edit.add("curios/ring", new ItemStack(Items.f_42417_)), "Mod")).outcome()
                == EditResult.Outcome.REFUSED, "Curios slots only give items up");

        // Removing an item the slot does not hold: changed.
        EditResult changed = now(panel.edit(id, 3, Edit.remove("inventory", 9, new ItemStack(Items.f_42415_), 1), "Mod"));
        // Slot 9 holds a different item from the one named, so the remove answers CHANGED rather
        // than taking anything.
        h.m_246336_(changed.outcome() == EditResult.Outcome.CHANGED, "the slot holds stone, not diamond: " + changed);

        // No such area: failed.
        h.m_246336_(now(panel.edit(id, 3, Edit.remove("pockets", 0, new ItemStack(Items.f_41905_), 1), "Mod"))
                .outcome() == EditResult.Outcome.FAILED, "no such area: failed");
        // A backpack not in this snapshot: changed, not corrupted.
        h.m_246336_(now(panel.edit(id, 3, Edit.remove("backpack/" + UUID.randomUUID(), 0, new ItemStack(Items.f_41905_), 1),
                "Mod")).outcome() == EditResult.Outcome.CHANGED, "a backpack no longer there: changed");

        // Every edit from here on passed version 3 and was refused, so none of them advanced it.
        h.m_246336_(store.latest(id).join().orElseThrow().version() == 3, "none of the refusals saved anything");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_live_change_saves_the_state_before_pinned_and_itself_noted(GameTestHelper h) {
        // A live edit goes to the player's own inventory. It saves the state before the change,
        // pinned, and the change itself, noted; neither the note nor the save is written again by
        // the next autosave.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();

        ServerPlayer player = TestPlayers.mockServerPlayer(h, id);
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_41905_, 10));
        // The player is in the online map, so reads and edits go to the live player rather than to
        // the store.
        PanelService panel = panel(h, hub, Map.of(id, player));

        // Read: the live copy.
        PlayerItems read = now(panel.read(id)).orElseThrow();
        h.m_246336_(read.live() && read.online() && read.serverId().equals(HUB), "read live");

        // Edit: taken from their inventory and saved, with the state before pinned.
        EditResult result = now(panel.edit(id, 999, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 5),
                "Mod"));
        // Live edits ignore the version passed (999 here). 10 − 5 leaves 5 in slot 9.
        h.m_246336_(result.ok() && player.m_150109_().m_8020_(9).m_41613_() == 5,
                "five taken, the version not used live: " + result);

        // history lists the newest first. Index 0 is the change and index 1 the state before it,
        // and both have cause ADMIN.
        List<Snapshot> versions = store.history(id).join();
        h.m_246336_(versions.size() == 2 && versions.stream().allMatch(s -> s.cause() == SaveCause.ADMIN),
                "two admin snapshots: " + versions);
        h.m_246336_(versions.get(1).pinned() && result.pinnedVersion() == versions.get(1).version()
                && result.version() == versions.get(0).version(), "the one before is pinned");

        // The change is noted with who made it.
        h.m_246336_("panel: Mod".equals(PlayerSnapshotCodec.note(PlayerSnapshotCodec.decode(versions.get(0).data()))),
                "the change is noted");

        // The state before held 10 stone; a periodic save does not save the change twice.
        CompoundTag before = entryAt(PlayerSnapshotCodec.module(PlayerSnapshotCodec.decode(versions.get(1).data()),
                "inventory").m_128437_("Items", 10), 9);
        // The state before still had 10 in slot 9, so it was saved before the removal.
        h.m_246336_(before != null && before.m_128469_("Item").m_128445_("Count") == 10,
                "before: 10 stone in slot 9: " + before);
        // After the edit's own save, autosave finds nothing new: the note written into the change
        // does not count as a difference.
        h.m_246336_(hub.autosave(player, 4611686018427387903L).isEmpty(),
                "the note is not a change: the next auto-save writes nothing");

        // Adds live too, into the ender chest.
        EditResult added = now(panel.edit(id, 0, Edit.add("ender_chest", new ItemStack(Items.f_42415_, 3)), "Mod"));
        // Version 0 is passed. The live add goes straight into the ender chest's slot 0.
        h.m_246336_(added.ok() && player.m_36327_().m_8020_(0).m_41613_() == 3, "added to the ender chest live: " + added);

        // Taking more than is there fails whole, and nothing is taken.
        EditResult short_ = now(panel.edit(id, 0, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 6), "Mod"));
        // 6 asked with 5 left: CHANGED, and slot 9 still holds 5, so nothing is taken in part.
        h.m_246336_(short_.outcome() == EditResult.Outcome.CHANGED && player.m_150109_().m_8020_(9).m_41613_() == 5,
                "only 5 left: refused, nothing taken: " + short_);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_live_shatter_totem_is_shown_locked_and_never_added_or_removed(GameTestHelper h) {
        // A live shatter totem, loose or inside a shulker box, is shown locked as an inert copy.
        // It is never taken, given or carried in a box, and a refusal saves nothing.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();

        ServerPlayer player = TestPlayers.mockServerPlayer(h, id);
        // The totem goes into slot 3. The same stack is later offered for adding.
        ItemStack totem = TotemRuleTests.totem(h);
        player.m_150109_().m_6836_(3, totem.m_41777_());

        PanelService panel = panel(h, hub, Map.of(id, player));

        // A totem inside a shulker box in the inventory.
        ItemStack box = new ItemStack(Items.f_42265_);
        CompoundTag blockEntityTag = new CompoundTag();
        ListTag contents = new ListTag();
        // The totem's NBT, with Slot 0, becomes the only entry of the box's BlockEntityTag Items.
        // The box goes into slot 5.
        CompoundTag boxed = totem.m_41739_(new CompoundTag());
        boxed.m_128344_("Slot", (byte) 0);
        contents.add(boxed);
        blockEntityTag.m_128365_("Items", contents);
        box.m_41784_().m_128365_("BlockEntityTag", blockEntityTag);
        player.m_150109_().m_6836_(5, box.m_41777_());

        // Shown, locked.
        PlayerItems read = now(panel.read(id)).orElseThrow();
        ItemSlot shown = read.area("inventory").orElseThrow().slot(3);
        // Slot 3 is locked, while slot 0, which holds no totem, is not.
        h.m_246336_(shown.locked() && !read.area("inventory").orElseThrow().slot(0).locked(),
                "the totem is shown, locked");
        // Shown as an inert copy, never as a live totem.
        h.m_246336_(!shown.stack().m_41619_() && !BspCore.isLiveTotem(shown.stack()),
                "as an inert copy, never a live totem: " + shown.stack().m_41783_());

        // Never taken: refused whole...
        EditResult take = now(panel.edit(id, 0, Edit.remove("inventory", 3, shown.stack(), 1), "Mod"));
        // liveTotems stays 1 after the refusal, so the player keeps the one real totem.
        h.m_246336_(take.outcome() == EditResult.Outcome.REFUSED && TotemRuleTests.liveTotems(player) == 1,
                "never removed: " + take);

        // ...nor given anywhere.
        EditResult give = now(panel.edit(id, 0, Edit.add("inventory", totem), "Mod"));
        h.m_246336_(give.outcome() == EditResult.Outcome.REFUSED && TotemRuleTests.liveTotems(player) == 1,
                "never added: " + give);
        // The box carries a totem inside, so adding it anywhere is refused too.
        EditResult boxed2 = now(panel.edit(id, 0, Edit.add("ender_chest", box), "Mod"));
        h.m_246336_(boxed2.outcome() == EditResult.Outcome.REFUSED, "nor inside a shulker box: " + boxed2);
        // And a shulker box holding one is never removed.
        EditResult ripBox = now(panel.edit(id, 0, Edit.remove("inventory", 5, box, 1), "Mod"));
        // Slot 5 still holds the box after the refused remove.
        h.m_246336_(ripBox.outcome() == EditResult.Outcome.REFUSED && !player.m_150109_().m_8020_(5).m_41619_(),
                "and a box holding one is never removed: " + ripBox);

        // history is empty: refusals write nothing, not even a state before the change.
        h.m_246336_(store.history(id).join().isEmpty(), "nothing saved for a refusal");
        h.m_177412_();
    }

    // ---- The seam with an arrival and a login --------------------------------------------------

    @GameTest(m_177046_ = EMPTY)
    public static void a_player_still_arriving_is_busy_and_save_now_saves_only_a_settled_player(GameTestHelper h) {
        // A player still arriving answers BUSY to edits and is read from the snapshot. saveNow
        // saves nothing for them until the restore is done, then saves an ADMIN snapshot.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB, new ArrivalPolicy(60_000L, false));
        UUID id = UUID.randomUUID();
        savedAlex(h, store, id);
        store.setPresence(id, PVP, true).join(); // pvp holds them; hub is about to claim

        ServerPlayer player = TestPlayers.mockServerPlayer(h, id);
        // With pvp holding the player, the scheduled arrival cannot claim, so the player stays
        // mid-arrival until pvp releases below.
        hub.onLogin(player, 0L); // scheduled, not restored
        Map<UUID, ServerPlayer> online = new HashMap<>(Map.of(id, player));
        PanelService panel = panel(h, hub, online);

        // Mid-arrival: busy.
        h.m_246336_(now(panel.edit(id, 1, Edit.add("inventory", new ItemStack(Items.f_42415_)), "Mod")).outcome()
                == EditResult.Outcome.BUSY, "busy while arriving");

        // The read shows the snapshot, and says so, rather than the stale copy here.
        PlayerItems read = now(panel.read(id)).orElseThrow();
        // Online and here, yet not live: the read shows v1 from the store with hub as server,
        // since the local copy is not restored yet.
        h.m_246336_(!read.live() && read.online() && read.serverId().equals(HUB) && read.version() == 1,
                "read from the snapshot, not the stale copy here");

        // Saving now before the restore saves nothing.
        h.m_246336_(now(panel.saveNow(player)) == 0 && store.latest(id).join().orElseThrow().version() == 1,
                "save now saves nothing for them yet");

        // Once they have arrived, save now saves an admin snapshot.
        store.setPresence(id, PVP, false).join();
        hub.tick(1);
        h.m_246336_(!SyncService.isSyncing(id), "arrived");
        // saveNow returns the version it saved: 2, one after v1, with cause ADMIN.
        long saved = now(panel.saveNow(player));
        h.m_246336_(saved == 2 && store.latest(id).join().orElseThrow().cause() == SaveCause.ADMIN,
                "save now: an admin snapshot, v" + saved);

        hub.onLogout(player);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_live_change_with_the_sync_off_is_made_and_a_blank_name_is_staff(GameTestHelper h) {
        // With sync off, a live edit is made on the player and reported as not saved. With sync
        // on, a blank editor name is noted as staff.
        UUID id = UUID.randomUUID();
        ServerPlayer player = TestPlayers.mockServerPlayer(h, id);
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_41905_, 10));

        // Sync off here: the live copy is all there is, and it is made but not saved anywhere.
        PanelService off = panel(h, null, Map.of(id, player));
        // With a null SyncService the read is live only: version 0 and an empty server id.
        PlayerItems read = now(off.read(id)).orElseThrow();
        h.m_246336_(read.live() && read.version() == 0 && read.serverId().isEmpty(),
                "live, no version, no server id with the sync off");
        // 10 − 3 = 7. The change is made on the player, the version stays 0 and the message says
        // it was not saved.
        EditResult made = now(off.edit(id, 0, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 3), "  "));
        h.m_246336_(made.ok() && made.version() == 0 && player.m_150109_().m_8020_(9).m_41613_() == 7
                        && made.message().contains("not saved"),
                "made, not saved: " + made);

        // A blank name is noted as staff.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        // A second panel, with sync on, saves the live edit, and the blank name is written into
        // the note as staff.
        now(panel(h, hub, Map.of(id, player))
                .edit(id, 0, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 1), ""));
        h.m_246336_("panel: staff".equals(PlayerSnapshotCodec.note(
                        PlayerSnapshotCodec.decode(store.latest(id).join().orElseThrow().data()))),
                "a blank name is noted as staff");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_change_never_creates_a_section_the_snapshot_lacks(GameTestHelper h) {
        // A snapshot without an inventory module shows no inventory area. Adds there fail, while
        // edits elsewhere save without creating the missing module.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();
        CompoundTag document = alex(h, id);
        // Removing the inventory module before the save leaves v1 without that section.
        document.m_128469_("Modules").m_128473_("inventory"); // a snapshot with no inventory section
        store.save(id, PVP, SaveCause.LOGOUT, PlayerSnapshotCodec.encode(document)).join();

        PanelService panel = panel(h, hub, Map.of());
        PlayerItems read = now(panel.read(id)).orElseThrow();
        h.m_246336_(read.area("inventory").isEmpty() && read.area("ender_chest").isPresent(),
                "no inventory area to show");

        // Adding would create the section: refused.
        EditResult added = now(panel.edit(id, 1, Edit.add("inventory", new ItemStack(Items.f_42415_)), "Mod"));
        // Adding to the missing inventory would need a new section, so it fails and v1 stays the
        // latest version.
        h.m_246336_(added.outcome() == EditResult.Outcome.FAILED
                        && store.latest(id).join().orElseThrow().version() == 1,
                "refused, nothing saved: " + added);

        // Other sections can still be changed, and the saved change still has no inventory section.
        EditResult ender = now(panel.edit(id, 1, Edit.add("ender_chest", new ItemStack(Items.f_42415_)), "Mod"));
        h.m_246336_(ender.ok(), "the ender chest can still be changed: " + ender);
        // The saved v2 still has no inventory module. Per the check's message, an empty one would
        // empty the player at login.
        CompoundTag saved = PlayerSnapshotCodec.decode(store.latest(id).join().orElseThrow().data());
        h.m_246336_(!saved.m_128469_("Modules").m_128441_("inventory"),
                "and the saved change has no empty inventory, which would empty them at login");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_linked_backpack_is_read_only(GameTestHelper h) {
        // A backpack whose stack carries linked_storage is read-only: neither addable nor
        // removable, and a remove is refused. Other backpacks stay removable.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();
        CompoundTag document = alex(h, id);
        // Mark B1 in the ender chest as linked storage.
        ListTag ender = PlayerSnapshotCodec.module(document, "ender_chest").m_128437_("Items", 10);
        // entryAt finds ender-chest slot 2, where alex put B1. Its Item's tag gets a
        // linked_storage compound with an endpoint.
        CompoundTag b1 = entryAt(ender, 2).m_128469_("Item");
        CompoundTag linked = new CompoundTag();
        linked.m_128365_("endpoint", new CompoundTag());
        b1.m_128469_("tag").m_128365_("linked_storage", linked);
        store.save(id, PVP, SaveCause.LOGOUT, PlayerSnapshotCodec.encode(document)).join();

        PanelService panel = panel(h, hub, Map.of());
        ItemArea area = now(panel.read(id)).orElseThrow().area("backpack/" + B1).orElseThrow();
        h.m_246336_(!area.removable() && !area.addable(), "read-only");
        h.m_246336_(now(panel.read(id)).orElseThrow().area("backpack/" + B2).orElseThrow().removable(),
                "other backpacks are not");

        EditResult result = now(panel.edit(id, 1, Edit.remove("backpack/" + B1, 0, new ItemStack(Items.f_42594_), 1),
                "Mod"));
        // The remove from the linked backpack is refused and writes nothing, so the version stays
        // 1.
        h.m_246336_(result.outcome() == EditResult.Outcome.REFUSED
                        && store.latest(id).join().orElseThrow().version() == 1,
                "refused: " + result);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_claim_that_fails_is_released_and_a_failed_pin_is_reported(GameTestHelper h) {
        // When a claim lands in the store but its answer is an error, the edit reports FAILED and
        // still releases. When only the pin fails, the change is saved and the result says the pin
        // failed.
        MemoryStore store = new MemoryStore();
        // The first claim lands in the store but is answered with a failure; later a pin can be
        // made to fail too.
        boolean[] failClaim = {true};
        boolean[] failPin = {false};
        SyncStore flaky = (SyncStore) Proxy.newProxyInstance(SyncStore.class.getClassLoader(),
                new Class<?>[] {SyncStore.class}, (proxy, method, args) -> {
                    // The claim is applied to the real store before the failure is returned. The
                    // store shows hub online although the caller only saw an error.
                    if (method.getName().equals("claim") && failClaim[0]) {
                        // The claim lands; the answer is a failure.
                        store.claim((UUID) args[0], (String) args[1]).join();
                        return CompletableFuture.failedFuture(new SQLException("connection lost"));
                    }
                    // The pin failure is switched on for the second edit only, after the claim
                    // failure is switched off.
                    if (method.getName().equals("pin") && failPin[0]) {
                        return CompletableFuture.failedFuture(new SQLException("pin failed"));
                    }
                    try {
                        return method.invoke(store, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), flaky, HUB);
        UUID id = UUID.randomUUID();
        // savedAlex writes straight to the store, bypassing the proxy, so the setup is untouched
        // by the failure flags.
        savedAlex(h, store, id);
        PanelService panel = panel(h, hub, Map.of());

        // The claim failed: whatever may have landed is released, and the hold ends.
        EditResult lost = now(panel.edit(id, 1, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 1), "Mod"));
        // FAILED with "Nothing was changed", while the presence is offline again and the hold is
        // closed: the claim that did land was released.
        h.m_246336_(lost.outcome() == EditResult.Outcome.FAILED && lost.message().contains("Nothing was changed"),
                "failed: " + lost);
        h.m_246336_(!store.presence(id).join().orElseThrow().online() && !hub.saving(id),
                "the claim that may have landed is released");

        // Now the claim works but the pin does not: saved, and the result says so.
        failClaim[0] = false;
        // From now on, claims pass through but pins fail.
        failPin[0] = true;
        EditResult unpinned = now(panel.edit(id, 1, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 1), "Mod"));
        // The change is still saved as v2. pinnedVersion is 0 because no pin was made, and the
        // message says so.
        h.m_246336_(unpinned.ok() && unpinned.version() == 2 && unpinned.pinnedVersion() == 0
                        && unpinned.message().contains("could not be pinned"),
                "saved, the pin failure said: " + unpinned);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_release_waits_for_the_arrivals_claim(GameTestHelper h) {
        // A logout that follows an arrival whose claim is still pending must not release before
        // that claim lands. Otherwise the late claim would leave the player held.
        MemoryStore store = new MemoryStore();
        // The arrival's claim is held back: the release must not reach the store before it.
        CompletableFuture<Void> gate = new CompletableFuture<>();
        // Records the order in which the claim and the release reach the store.
        List<String> calls = new ArrayList<>();
        SyncStore slowClaim = (SyncStore) Proxy.newProxyInstance(SyncStore.class.getClassLoader(),
                new Class<?>[] {SyncStore.class}, (proxy, method, args) -> {
                    // Every claim waits for the gate. The list records a claim only when it
                    // actually runs.
                    if (method.getName().equals("claim")) {
                        return gate.thenCompose(v -> {
                            calls.add("claim");
                            return store.claim((UUID) args[0], (String) args[1]);
                        });
                    }
                    // Only releases are recorded, when they reach the proxy. Every other call
                    // passes straight to the store.
                    if (method.getName().equals("setPresence") && Boolean.FALSE.equals(args[2])) {
                        calls.add("release");
                    }
                    try {
                        return method.invoke(store, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), slowClaim, HUB, new ArrivalPolicy(60_000L, false));
        UUID id = UUID.randomUUID();

        ServerPlayer player = TestPlayers.mockServerPlayer(h, id);
        hub.onLogin(player, 0L); // scheduled; its claim is held back
        hub.tick(1L);
        // The logout comes right after the tick, while the claim is still gated.
        hub.onLogout(player); // the release follows at once: it must still come after the claim
        h.m_246336_(!calls.contains("release"), "nothing released before the claim has landed: " + calls);
        gate.complete(null);
        // Opening the gate runs the claim and then the release queued behind it.
        h.m_246336_(calls.equals(List.of("claim", "release")), "the claim, then the release: " + calls);
        // Because the release came last, the final presence row is offline.
        h.m_246336_(!store.presence(id).join().orElseThrow().online(), "they end up released, not held for ever");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_player_whose_login_was_refused_is_failed_not_busy(GameTestHelper h) {
        // A restore that throws leaves the login refused. Edits for that player then answer FAILED
        // with the reason, not BUSY.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB, new ArrivalPolicy(60_000L, false));
        UUID id = UUID.randomUUID();
        savedAlex(h, store, id);

        ServerPlayer player = TestPlayers.mockServerPlayer(h, id);
        // failNextRestore makes the next restore throw, so the arrival ends refused rather than
        // waiting.
        hub.failNextRestore(new IllegalStateException("test: the restore fails"));
        hub.onLogin(player, 0L);
        hub.tick(1);
        h.m_246336_(hub.refused(id), "the login was refused");

        // A refused login answers FAILED with the reason. An arrival still in progress answers
        // BUSY instead.
        EditResult result = now(panel(h, hub, Map.of(id, player))
                .edit(id, 1, Edit.add("inventory", new ItemStack(Items.f_42415_)), "Mod"));
        h.m_246336_(result.outcome() == EditResult.Outcome.FAILED && result.message().contains("refused"),
                "failed with the reason: " + result);

        hub.onLogout(player);
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_malformed_request_is_answered_failed(GameTestHelper h) {
        // Malformed or out-of-range edits on a live player are answered, as FAILED or REFUSED, and
        // none of them acts as asked.
        MemoryStore store = new MemoryStore();
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), store, HUB);
        UUID id = UUID.randomUUID();
        ServerPlayer player = TestPlayers.mockServerPlayer(h, id);
        PanelService panel = panel(h, hub, Map.of(id, player));

        // Each of these is answered, and none of them acts as asked.
        h.m_246336_(now(panel.edit(id, 0, null, "Mod")).outcome() == EditResult.Outcome.FAILED, "no change");
        // A null area id is FAILED, like an unknown area id.
        h.m_246336_(now(panel.edit(id, 0, Edit.remove(null, 0, new ItemStack(Items.f_41905_), 1), "Mod"))
                .outcome() == EditResult.Outcome.FAILED, "no area");
        h.m_246336_(now(panel.edit(id, 0, Edit.remove("pockets", 0, new ItemStack(Items.f_41905_), 1), "Mod"))
                .outcome() == EditResult.Outcome.FAILED, "an unknown area");
        // grave is REFUSED rather than FAILED: per the check's message, a grave is only read and
        // returned whole.
        h.m_246336_(now(panel.edit(id, 0, Edit.remove("grave", 0, new ItemStack(Items.f_41905_), 1), "Mod"))
                .outcome() == EditResult.Outcome.REFUSED, "a grave is only read and returned whole");
        // 99 is beyond the inventory's 36 slots, so the slot does not exist.
        h.m_246336_(now(panel.edit(id, 0, Edit.remove("inventory", 99, new ItemStack(Items.f_41905_), 1), "Mod"))
                .outcome() == EditResult.Outcome.FAILED, "no such slot");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_offline_change_waits_for_this_servers_own_logout_save(GameTestHelper h) {
        // An offline edit made while this server's own logout save is still in flight answers
        // BUSY. Once that save lands, the edit applies on top of it.
        MemoryStore store = new MemoryStore();
        // The logout's save is held back until the gate opens.
        CompletableFuture<Void> gate = new CompletableFuture<>();
        // Only the first save is gated, which is the logout's. Later saves, the edit's included,
        // go straight through.
        boolean[] hold = {true};
        SyncStore slowSave = (SyncStore) Proxy.newProxyInstance(SyncStore.class.getClassLoader(),
                new Class<?>[] {SyncStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("save") && hold[0]) {
                        hold[0] = false;
                        return gate.thenCompose(v -> store.save((UUID) args[0], (String) args[1],
                                (SaveCause) args[2], (byte[]) args[3]));
                    }
                    try {
                        return method.invoke(store, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        SyncService hub = new SyncService(h.m_177100_().m_7654_(), slowSave, HUB);
        UUID id = UUID.randomUUID();

        ServerPlayer player = TestPlayers.mockServerPlayer(h, id);
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_41905_, 10));
        // onLogout starts a save that cannot land until the gate opens. The player is not in the
        // panel's map, so the edit goes the offline way.
        hub.onLogout(player); // the save is on its way
        PanelService panel = panel(h, hub, Map.of());

        // Not yet: editing now would edit the version this logout is about to replace.
        EditResult busy = now(panel.edit(id, 1, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 1), "Mod"));
        // BUSY: an edit now would work on the version this logout is about to replace.
        h.m_246336_(busy.outcome() == EditResult.Outcome.BUSY, "busy until it lands: " + busy);

        // Once the logout save lands as v1, the edit passing version 1 succeeds and writes v2.
        gate.complete(null);
        EditResult result = now(panel.edit(id, 1, Edit.remove("inventory", 9, new ItemStack(Items.f_41905_), 1), "Mod"));
        h.m_246336_(result.ok() && result.version() == 2, "then made on the logout save: " + result);
        h.m_177412_();
    }
}
