/*
 * Game tests for the read-only item views: a grave's contents are read through GraveActions.items,
 * and a player's ender chest through PanelService.read, both from a save and from a live player.
 * The static helpers build item and pack saves as NBT maps, and alexsGrave assembles one grave
 * that covers each case at once: a totem, missing mods' items, nested backpacks, a backpack inside
 * a shulker box, a dank and an orphaned pack. Every read goes through now(), so each test depends
 * on its stores and executors completing futures before the call returns. Each test also checks
 * that reading leaves the source data unchanged.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.tortavik.bsp_inventorysync.api.GraveItems;
import com.tortavik.bsp_inventorysync.api.ItemArea;
import com.tortavik.bsp_inventorysync.api.ItemPlace;
import com.tortavik.bsp_inventorysync.api.ItemSlot;
import com.tortavik.bsp_inventorysync.api.PlayerItems;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.data.ItemCodec;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.grave.GraveActions;
import com.tortavik.bsp_inventorysync.grave.GraveContents;
import com.tortavik.bsp_inventorysync.grave.GraveService;
import com.tortavik.bsp_inventorysync.panel.PanelService;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.SaveCause;

import java.util.List;
import java.util.Map;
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

@GameTestHolder("bsp_inventorysync")
@PrefixGameTestTemplate(false)
public class GraveItemsTests {

    private static final String EMPTY = "empty";

    /** Fixed backpack ids, so a nested pack reads the same every run. */
    private static final UUID B1 = UUID.fromString("00000000-0000-0000-0000-0000000000c1");
    private static final UUID B2 = UUID.fromString("00000000-0000-0000-0000-0000000000c2");
    private static final UUID B3 = UUID.fromString("00000000-0000-0000-0000-0000000000c3");
    /**
     * B9's pack is stored in the grave's extras, but no item in the grave refers to it, so it must
     * not show up as an area.
     */
    private static final UUID B9 = UUID.fromString("00000000-0000-0000-0000-0000000000c9");

    /** A shulker box holding the given item saves, in their map form. */
    private static ItemStack shulker(CompoundTag... items) {
        ItemStack box = new ItemStack(Items.f_42265_);
        ListTag list = new ListTag();
        // Slots are numbered from 0 in argument order, so the first item is slot 0 and the second
        // slot 1.
        byte slot = 0;
        for (CompoundTag item : items) {
            CompoundTag copy = item.m_6426_();
            copy.m_128344_("Slot", slot++);
            list.add(copy);
        }
        CompoundTag blockEntityTag = new CompoundTag();
        blockEntityTag.m_128365_("Items", list);
        box.m_41784_().m_128365_("BlockEntityTag", blockEntityTag);
        return box;
    }

    /** Does any compound anywhere inside this stack decode to a live totem? The reader's walk, checked independently. */
    private static boolean holdsLiveTotem(ItemStack stack) {
        // A lambda can only capture effectively final locals, so the flag lives in a one-element
        // array that the walk writes through.
        boolean[] found = {false};
        // The walk refers to itself through this array, since a lambda cannot name itself while it
        // is being defined.
        java.util.function.Consumer<Tag> walk[] = new java.util.function.Consumer[1];
        walk[0] = tag -> {
            if (tag instanceof CompoundTag c) {
                // A compound is tried as an item only if it has both "id" and "Count". Its keys
                // are still walked afterwards, so a totem nested deeper is found too.
                if (c.m_128441_("id") && c.m_128441_("Count") && BspCore.isLiveTotem(ItemStack.m_41712_(c))) found[0] = true;
                c.m_128431_().forEach(k -> walk[0].accept(c.m_128423_(k)));
            } else if (tag instanceof ListTag l) {
                l.forEach(walk[0]);
            }
        };
        // A stack with no tag has nothing nested to walk, so the result is false.
        if (stack.m_41782_()) walk[0].accept(stack.m_41783_());
        return found[0];
    }

    /** The result of a future that must already be done. */
    private static <T> T now(CompletableFuture<T> future) {
        // Fails the test at once rather than letting join() block the calling thread until the
        // future completes.
        if (!future.isDone()) throw new AssertionError("the future is not done yet");
        return future.join();
    }

    // ---- Save-map builders ----

    private static CompoundTag item(String id, int count) {
        CompoundTag c = new CompoundTag();
        c.m_128359_("id", id);
        // Count is a byte, so counts over 127 wrap: (byte) 300 reads as 44 and (byte) 2000 as -48.
        // Larger counts therefore also carry realCount or ExtendedCount.
        c.m_128344_("Count", (byte) count);
        return c;
    }

    /** A backpack item whose contents are the pack of that uuid. */
    private static CompoundTag backpackItem(UUID contents) {
        CompoundTag c = item("sophisticatedbackpacks:backpack", 1);
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("contentsUuid", contents);
        c.m_128365_("tag", tag);
        return c;
    }

    /** A stored contents pack, in a save's map form. */
    private static CompoundTag pack(UUID uuid, CompoundTag... slots) {
        CompoundTag inventory = new CompoundTag();
        ListTag items = new ListTag();
        for (CompoundTag s : slots) items.add(s);
        inventory.m_128365_("Items", items);
        // Size is always 27, whatever number of slots is given.
        inventory.m_128405_("Size", 27);
        CompoundTag contents = new CompoundTag();
        contents.m_128365_("inventory", inventory);
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("Uuid", uuid);
        entry.m_128365_("Contents", contents);
        return entry;
    }

    private static CompoundTag packSlot(int slot, CompoundTag item, int count) {
        CompoundTag c = item.m_6426_();
        c.m_128405_("Slot", slot);
        // The full count, which the tests expect back (300 cobblestone, 200 gizmos), since the
        // byte Count cannot hold it.
        c.m_128405_("realCount", count);
        return c;
    }

    /**
     * A grave with a totem, a missing mod's item, backpacks (B2 inside B1, B3 inside a shulker box) and a dank;
     * B9's pack is stored too, but no item in the grave holds it.
     */
    private static Grave alexsGrave(GameTestHelper h, UUID owner) {
        CompoundTag dankItem = item("dankstorage:dank_4", 1);
        CompoundTag settings = new CompoundTag();
        // Frequency 7 matches the stored dank entry below, which is how the read finds the area
        // "dank/7".
        settings.m_128405_("dankstorage:frequency", 7);
        CompoundTag dankTag = new CompoundTag();
        dankTag.m_128365_("settings", settings);
        dankItem.m_128365_("tag", dankTag);

        // Seven entries, inv:0 to inv:6. The test expects one grave slot per entry, so the grave
        // area has size 7.
        List<GraveContents.Entry> entries = List.of(
                new GraveContents.Entry("inv:0", new ItemStack(Items.f_42388_)),
                new GraveContents.Entry("inv:1", TotemRuleTests.totem(h)),
                new GraveContents.Entry("inv:2", ItemCodec.load(item("nosuchmod:widget", 3))),
                new GraveContents.Entry("inv:3", ItemCodec.load(backpackItem(B1))),
                new GraveContents.Entry("inv:4", ItemCodec.load(dankItem)),
                new GraveContents.Entry("inv:5", shulker(TotemRuleTests.totem(h).m_41739_(new CompoundTag()))),
                new GraveContents.Entry("inv:6", shulker(backpackItem(B3))));
        CompoundTag extras = new CompoundTag();
        ListTag packs = new ListTag();
        packs.add(pack(B1, packSlot(0, item("minecraft:cobblestone", 300), 300),
                packSlot(1, item("nosuchmod:gizmo", 200), 200),
                packSlot(5, backpackItem(B2), 1)));
        packs.add(pack(B2, packSlot(0, item("minecraft:apple", 4), 4),
                packSlot(1, TotemRuleTests.totem(h).m_41739_(new CompoundTag()), 1)));
        packs.add(pack(B3, packSlot(0, item("minecraft:bread", 6), 6)));
        packs.add(pack(B9, packSlot(0, item("minecraft:emerald", 9), 9)));
        extras.m_128365_("Packs", packs);
        CompoundTag dirt = item("minecraft:dirt", 2000);
        dirt.m_128405_("Slot", 0);
        // ExtendedCount carries the full 2000 that the byte Count wraps.
        dirt.m_128405_("ExtendedCount", 2000);
        CompoundTag dankContents = new CompoundTag();
        ListTag dankItems = new ListTag();
        dankItems.add(dirt);
        dankContents.m_128365_("Items", dankItems);
        dankContents.m_128359_("DankStats", "four");
        CompoundTag dank = new CompoundTag();
        dank.m_128405_("Frequency", 7);
        dank.m_128365_("Contents", dankContents);
        ListTag danks = new ListTag();
        danks.add(dank);
        extras.m_128365_("Danks", danks);

        // Both timestamps are taken from one reading of the clock. The first test compares
        // touchedAt before and after the read to prove the read did not update it.
        long millis = System.currentTimeMillis();
        // The 55 here is what the first test expects back as the XP. The grave's item count is
        // passed as entries.size(), so it stays in step with the list.
        return new Grave(UUID.randomUUID(), owner, "Alex", "pvp", "minecraft:overworld", 1, 64, 1, false,
                millis, millis, 0L, 55, entries.size(), 0L,
                new GraveContents(entries, extras).encode());
    }

    // ---- The tests ----

    @GameTest(m_177046_ = EMPTY)
    public static void a_graves_items_are_read_with_its_backpacks_and_danks_and_nothing_changes(GameTestHelper h) {
        com.tortavik.bsp_inventorysync.storage.MemoryStore store = new com.tortavik.bsp_inventorysync.storage.MemoryStore();
        com.tortavik.bsp_inventorysync.sync.SyncService hub = new com.tortavik.bsp_inventorysync.sync.SyncService(
                h.m_177100_().m_7654_(), store, "hub");
        GraveService graves = new GraveService(h.m_177100_().m_7654_(),
                new com.tortavik.bsp_inventorysync.grave.WorldGraveStore(), () -> hub, 2);
        UUID id = UUID.randomUUID();
        Grave g = alexsGrave(h, id);
        // join() makes sure the grave is stored before it is read.
        store.addGrave(g).join();

        // Looked up by the grave's short id. orElseThrow fails the test if nothing is found.
        GraveItems items = now(GraveActions.items(graves, id, g.shortId())).orElseThrow();

        h.m_246336_(items.xp() == 55, "the XP: " + items.xp());
        List<String> ids = items.areas().stream().map(ItemArea::id).toList();
        // B2 follows B1 because it is nested inside B1. B9 is absent because no item holds it.
        h.m_246336_(ids.equals(List.of("grave", "backpack/" + B1, "backpack/" + B2, "backpack/" + B3, "dank/7")),
                "the grave, then its backpacks and dank; not B9, whose item left the grave: " + ids);
        h.m_246336_(items.areas().stream().noneMatch(a -> a.addable() || a.removable()), "all read-only");

        ItemArea grave = items.areas().get(0);
        h.m_246336_(grave.kind() == ItemArea.Kind.GRAVE && grave.size() == 7
                && grave.slot(0).stack().m_150930_(Items.f_42388_), "one slot per stack: " + grave.slots());
        h.m_246336_(grave.slot(1).locked() && !grave.slot(1).stack().m_41619_()
                && !BspCore.isLiveTotem(grave.slot(1).stack()), "the totem: locked, an inert copy");
        h.m_246336_("nosuchmod:widget".equals(grave.slot(2).missingItem())
                && grave.slot(2).stack().m_41613_() == 3, "a missing mod's item, named: " + grave.slot(2));
        h.m_246336_(grave.slot(5).locked() && !holdsLiveTotem(grave.slot(5).stack())
                && grave.slot(5).stack().m_150930_(Items.f_42265_),
                "a shulker box holding a totem: locked, its copy holds only an inert husk");

        ItemArea b1 = items.areas().get(1);
        // An ItemPlace gives the area, the slot and the containers in between. B1 sits directly in
        // grave slot 3, so that list is empty.
        h.m_246336_(new ItemPlace("grave", 3, List.of()).equals(b1.place())
                && b1.slot(0).stack().m_41613_() == 300, "B1 in grave slot 3, 300 cobblestone: " + b1.place());
        h.m_246336_("nosuchmod:gizmo".equals(b1.slot(1).missingItem())
                && b1.slot(1).stack().m_41613_() == 200, "a missing mod's item in a backpack, 200 of it: " + b1.slot(1));
        ItemArea b2 = items.areas().get(2);
        h.m_246336_(new ItemPlace("backpack/" + B1, 5, List.of()).equals(b2.place()), "B2 inside B1: " + b2.place());
        h.m_246336_(b2.slot(1).locked() && !b2.slot(1).stack().m_41619_()
                && !BspCore.isLiveTotem(b2.slot(1).stack()), "a totem in a backpack's stored contents: locked, inert");
        h.m_246336_(b1.slot(5).locked() && grave.slot(3).locked(),
                "and the backpacks holding it are locked too, up to the grave slot");
        // B3 is reached through the shulker box in grave slot 6, so the box's id appears in the
        // path.
        h.m_246336_(new ItemPlace("grave", 6, List.of("minecraft:shulker_box")).equals(items.areas().get(3).place()),
                "B3 inside a shulker box: " + items.areas().get(3).place());
        h.m_246336_(new ItemPlace("grave", 4, List.of()).equals(items.areas().get(4).place())
                && items.areas().get(4).slot(0).stack().m_41613_() == 2000, "the dank, 2000 dirt");

        Grave after = store.grave(g.id()).join().orElseThrow();
        // The stored grave is compared field by field and byte for byte with the one saved before
        // the read.
        h.m_246336_(after.revision() == g.revision() && after.touchedAt() == g.touchedAt()
                && after.xp() == 55 && java.util.Arrays.equals(after.data(), g.data()), "reading changed nothing, byte for byte (not even its clock)");

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_unknown_or_emptied_grave_or_someone_elses_reads_as_empty(GameTestHelper h) {
        com.tortavik.bsp_inventorysync.grave.WorldGraveStore world = new com.tortavik.bsp_inventorysync.grave.WorldGraveStore();
        // The hub supplier returns null, so only this server's world store is consulted.
        GraveService graves = new GraveService(h.m_177100_().m_7654_(), world, () -> null, 2);
        UUID id = UUID.randomUUID();
        Grave g = alexsGrave(h, id);
        world.addGrave(g).join();

        h.m_246336_(now(GraveActions.items(graves, id, g.id().toString())).isPresent(),
                "by its whole id too (this server's own data, sync off)");
        h.m_246336_(now(GraveActions.items(graves, id, "ffffffff")).isEmpty(), "an unknown id");
        // A prefix shorter than 8 characters finds nothing, even though it matches the grave's id.
        h.m_246336_(now(GraveActions.items(graves, id, g.shortId().substring(0, 7))).isEmpty(), "an id shorter than 8 characters");
        // The right short id with a different owner's uuid still reads as empty.
        h.m_246336_(now(GraveActions.items(graves, UUID.randomUUID(), g.shortId())).isEmpty(), "another player's grave");

        Grave read = world.grave(g.id()).join().orElseThrow();
        // Rewrites the same grave with an empty contents payload and zeros. The later read then
        // returns an empty Optional rather than an empty GraveItems.
        world.updateGrave(read.withContents(0, 0, new GraveContents(List.of(), new CompoundTag()).encode(), read.touchedAt())).join();
        java.util.Optional<GraveItems> emptied = now(GraveActions.items(graves, id, g.shortId()));
        h.m_246336_(emptied.isEmpty(), "an emptied grave");

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_read_never_hands_out_a_totem_nested_in_a_shulker_box(GameTestHelper h) {
        // A player's boxes, read from their save and live: none may carry a live totem, at any depth of nesting.
        com.tortavik.bsp_inventorysync.storage.MemoryStore store = new com.tortavik.bsp_inventorysync.storage.MemoryStore();
        com.tortavik.bsp_inventorysync.sync.SyncService hub = new com.tortavik.bsp_inventorysync.sync.SyncService(
                h.m_177100_().m_7654_(), store, "hub");

        UUID id = UUID.randomUUID();
        ServerPlayer p = TestPlayers.mockServerPlayer(h, id);
        p.m_36327_().m_6836_(4, shulker(TotemRuleTests.totem(h).m_41739_(new CompoundTag())));
        // Slot 5 holds a box inside a box, so the totem sits two levels deep.
        p.m_36327_().m_6836_(5, shulker(shulker(TotemRuleTests.totem(h).m_41739_(new CompoundTag())).m_41739_(new CompoundTag())));
        // Captures the player's state into a snapshot and saves it as a logout, so the next panel
        // reads from the store through the hub.
        store.save(id, "pvp", SaveCause.LOGOUT, PlayerSnapshotCodec.encode(PlayerSnapshotCodec.capture(p))).join();
        // The player map is empty, so no player is online and the read uses the save.
        // Runnable::run runs tasks inline, which lets now() see a finished future.
        PanelService panel = new PanelService(h.m_177100_().m_7654_(), hub, Map.<UUID, ServerPlayer>of()::get, Runnable::run);

        ItemSlot slot = now(panel.read(id)).orElseThrow().area("ender_chest").orElseThrow().slot(4);
        h.m_246336_(slot.locked() && slot.stack().m_150930_(Items.f_42265_) && !holdsLiveTotem(slot.stack()),
                "locked, and its copy holds only an inert husk");
        ItemSlot deep = now(panel.read(id)).orElseThrow().area("ender_chest").orElseThrow().slot(5);
        h.m_246336_(deep.locked() && !holdsLiveTotem(deep.stack()), "a totem two boxes deep too");

        // This panel has no hub but does have the player online, so the same check runs against
        // live data.
        PlayerItems live = now(new PanelService(h.m_177100_().m_7654_(), null, Map.of(id, p)::get, Runnable::run)
                .read(id)).orElseThrow();
        h.m_246336_(live.area("ender_chest").orElseThrow().slot(4).locked()
                && !holdsLiveTotem(live.area("ender_chest").orElseThrow().slot(4).stack()), "live too");
        // The player's own box still holds a live totem, so the read worked on copies and left the
        // original untouched.
        h.m_246336_(holdsLiveTotem(p.m_36327_().m_8020_(4)), "the player's own box is untouched");

        h.m_177412_();
    }
}
