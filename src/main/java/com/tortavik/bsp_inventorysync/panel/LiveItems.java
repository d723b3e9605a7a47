/*
 * Turns an online player's live containers into the same CompoundTag layout a stored snapshot
 * uses, so SnapshotItems.read parses live and saved data the same way. The layout covers the
 * inventory, cursor and ender chest, plus Curios, Sophisticated Backpacks and Dank modules when
 * those mods are present. view maps an area id of the form "kind/key" to a SlotView that reads and
 * writes the live container directly. broadcast sends the resulting changes to the client's menus.
 * Live totems are flagged as locked, both in slots and on the cursor.
 */
package com.tortavik.bsp_inventorysync.panel;

import com.tortavik.bsp_inventorysync.api.ItemArea;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.compat.Curios;
import com.tortavik.bsp_inventorysync.compat.DankStorage;
import com.tortavik.bsp_inventorysync.compat.SophisticatedBackpacks;
import com.tortavik.bsp_inventorysync.data.ItemCodec;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Reads an online player's live containers in snapshot form, and gives writable
 * views of them; the snapshot layout itself belongs to {@link SnapshotItems}.
 */
final class LiveItems {

    private LiveItems() {}

    /** Today's inventory shaped like a snapshot, so the panel reads one format. */
    static List<ItemArea> read(ServerPlayer player) {
        // The root is rebuilt on every call, so the areas always reflect the player's current
        // state.
        return SnapshotItems.read(root(player), true);
    }

    /** The live inventory in the snapshot's root layout. */
    static CompoundTag root(ServerPlayer player) {
        // Layout: root.Modules holds "inventory" and "ender_chest", plus optional "curios",
        // "backpacks" and "dank" compounds; each Items list holds only non-empty slots.
        CompoundTag root = new CompoundTag();
        CompoundTag modules = new CompoundTag();
        CompoundTag inv = new CompoundTag();
        inv.m_128365_("Items", slots(player.m_150109_()));
        ItemStack cursor = player.f_36096_.m_142621_();
        // The Cursor key is written only when the cursor holds something, so a missing Cursor
        // means an empty cursor.
        if (!cursor.m_41619_()) {
            inv.m_128365_("Cursor", ItemCodec.save(shown(cursor)));
            // A live totem on the cursor is marked locked, like one in a slot.
            if (BspCore.isLiveTotem(cursor)) inv.m_128379_("CursorLocked", true);
        }
        modules.m_128365_("inventory", inv);
        CompoundTag ender = new CompoundTag();
        ender.m_128365_("Items", slots(player.m_36327_()));
        modules.m_128365_("ender_chest", ender);
        // Each optional module is added only when its mod is present, so a missing key means that
        // mod is not loaded.
        if (Curios.present()) {
            CompoundTag out = new CompoundTag();
            new Curios.Module().save(player, out);
            modules.m_128365_("curios", out);
        }
        if (SophisticatedBackpacks.present()) {
            CompoundTag out = new CompoundTag();
            new SophisticatedBackpacks.Module().save(player, out);
            modules.m_128365_("backpacks", out);
        }
        if (DankStorage.present()) {
            CompoundTag out = new CompoundTag();
            new DankStorage.Module().save(player, out);
            modules.m_128365_("dank", out);
        }
        root.m_128365_("Modules", modules);
        return root;
    }

    /**
     * Empty slots are skipped, but Slot keeps the real index. For example, items in slots 0 and 5
     * give two entries with Slot 0 and Slot 5 rather than a dense list.
     */
    private static ListTag slots(Container c) {
        ListTag list = new ListTag();
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (s.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", i);
            // Each stack passes through SnapshotItems.shown before it is encoded, the same way the
            // cursor stack does.
            entry.m_128365_("Item", ItemCodec.save(shown(s)));
            if (BspCore.isLiveTotem(s))
                entry.m_128379_("bsp_inventorysync:locked", true);
            list.add(entry);
        }
        return list;
    }

    private static ItemStack shown(
            ItemStack s) { return SnapshotItems.shown(s); }

    /** A writable view of one item area of the online player, or null when the id
     *  names no area that can be written live. */
    @Nullable static SlotView view(ServerPlayer player, String id) {
        ItemArea.Kind kind = SnapshotItems.kind(id);
        if (kind == null) return null;
        // The key is everything after the first slash, or an empty string when there is none; for
        // example, "a/b/c" gives "b/c".
        String key = id.indexOf('/') < 0 ? "" : id.substring(id.indexOf('/') + 1);
        return switch (kind) {
            // The three player-inventory areas split one container by offset: 36 main slots from
            // index 0, 4 armor slots from 36, and the offhand at 40.
            case INVENTORY -> new ContainerView(player.m_150109_(), 0, 36);
            case ARMOR -> new ContainerView(player.m_150109_(), 36, 4);
            case OFFHAND -> new ContainerView(player.m_150109_(), 40, 1);
            case CURIOS, CURIOS_COSMETIC -> {
                var h = Curios.liveStacks(
                        player, key, kind == ItemArea.Kind.CURIOS_COSMETIC);
                yield h == null ? null : new HandlerView(h, false);
            }
            // A key that is not a UUID yields null, the same as an unknown area, instead of
            // throwing.
            case BACKPACK -> {
                UUID uuid;
                try {
                    uuid = UUID.fromString(key);
                } catch (IllegalArgumentException e) {
                    yield null;
                }
                var h = SophisticatedBackpacks
                        .liveContents(player, uuid);
                // The backpack flag makes limit ask SophisticatedBackpacks for each slot's limit
                // instead of using the item's maximum stack size.
                yield h == null ? null : new HandlerView(h, true);
            }
            case DANK -> {
                int frequency;
                try {
                    // A non-numeric frequency also yields null instead of throwing.
                    frequency = Integer.parseInt(key);
                } catch (NumberFormatException e) {
                    yield null;
                }
                var d = DankStorage.live(player, frequency);
                yield d == null ? null : new DankView(d);
            }
            case ENDER_CHEST ->
                    new ContainerView(player.m_36327_(), 0,
                            player.m_36327_().m_6643_());
            case CURSOR -> new CursorView(player);
            // A grave has no live container to write.
            case GRAVE -> null;
        };
    }

    /** The stack carried on the cursor of the player's open menu, as a one-slot view. */
    private record CursorView(ServerPlayer player) implements SlotView {
        public int size() { return 1; }
        public ItemStack get(int s) {
            return player.f_36096_.m_142621_();
        }
        public void set(int s, ItemStack st) {
            player.f_36096_.m_142503_(st);
        }
        public int limit(int s, ItemStack st) { return st.m_41741_(); }
    }

    /**
     * The size component also serves as SlotView.size(). Indexes are relative to offset, so index
     * 0 of the armor view reads container slot 36.
     */
    private record ContainerView(Container c, int offset, int size)
            implements SlotView {
        public ItemStack get(int i) { return c.m_8020_(offset + i); }
        public void set(int i, ItemStack s) {
            c.m_6836_(offset + i, s);
            c.m_6596_();
        }
        /**
         * The limit is the smaller of the container's limit and the item's, so 64 and 16 give 16.
         */
        public int limit(int i, ItemStack s) {
            return Math.min(c.m_6893_(), s.m_41741_());
        }
    }

    private record HandlerView(
            IItemHandlerModifiable h, boolean backpack)
            implements SlotView {
        public int size() { return h.getSlots(); }
        public ItemStack get(int i) { return h.getStackInSlot(i); }
        public void set(int i, ItemStack s) { h.setStackInSlot(i, s); }

        public int limit(int i, ItemStack s) {
            return backpack
                    ? SophisticatedBackpacks
                            .stackLimit(h, i, s)
                    : s.m_41741_();
        }
    }

    /** A Dank frequency's live contents. */
    private record DankView(DankStorage.Live d)
            implements SlotView {
        public int size() { return d.size(); }
        public ItemStack get(int i) { return d.get(i); }
        public void set(int i, ItemStack s) { d.set(i, s); }
        public int limit(int i, ItemStack s) { return d.limit(i, s); }
    }

    /** Sends live changes to the client for the inventory menu and any other open menu. */
    static void broadcast(ServerPlayer player) {
        // The inventory menu is always sent. The open menu is sent only when it is a different
        // object, so the inventory menu is not sent twice.
        player.f_36095_.m_38946_();
        if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
    }
}
