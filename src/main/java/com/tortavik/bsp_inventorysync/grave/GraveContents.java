package com.tortavik.bsp_inventorysync.grave;

import com.tortavik.bsp_inventorysync.compat.CompactMachines;
import com.tortavik.bsp_inventorysync.data.ItemCodec;
import com.tortavik.bsp_inventorysync.data.PlayerSnapshotCodec;
import com.tortavik.bsp_inventorysync.storage.Grave;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * The grave's loot: each stack with the slot key that held it ({@code inv:N} for inventory slots), plus extra data.
 */
public final class GraveContents {

    /**
     * Format version written by encode.
     */
    public static final int FORMAT = 1;

    /**
     * Slot key prefix for inventory slots.
     */
    public static final String INV = "inv:";

    private static final String KEY_FORMAT = "Format", ITEMS = "Items", SLOT = "Slot", ITEM = "Item";

    /**
     * One stored stack with the slot key it came from.
     */
    public record Entry(String slot, ItemStack stack) {
    }

    private final List<Entry> entries;
    private final CompoundTag extras;

    public GraveContents(List<Entry> entries, CompoundTag extras) {
        // List.copyOf makes entries immutable and rejects null elements. extras is kept as passed,
        // so the caller shares it.
        this.entries = List.copyOf(entries);
        this.extras = extras;
    }

    public List<Entry> entries() {
        return entries;
    }

    /**
     * Data stored with the grave besides the item stacks.
     */
    public CompoundTag extras() {
        return extras;
    }

    /**
     * Number of stored stacks.
     */
    public int stacks() {
        return entries.size();
    }

    // Inventory slot keys (inv:N), valid indices: 0-40.

    public static String invSlot(int index) {
        return INV + index;
    }

    /**
     * The inventory index of an inventory slot key, or -1 for any other key.
     */
    public static int invIndex(String slot) {
        // Only indices 0 to 40 count. "inv:", "inv:x", "inv:-1" and "inv:41" all give -1.
        if (!slot.startsWith(INV)) {
            return -1;
        }
        try {
            int i = Integer.parseInt(slot.substring(INV.length()));
            return i >= 0 && i <= 40 ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // --- Codec ------------------------------------------------------------------

    public byte[] encode() {
        var root = new CompoundTag();
        root.m_128405_(KEY_FORMAT, FORMAT);
        var items = new ListTag();
        for (var e : entries) {
            // Empty stacks are never written, so decode returns only non-empty entries.
            if (e.stack().m_41619_()) {
                continue;
            }
            var t = new CompoundTag();
            t.m_128359_(SLOT, e.slot());
            t.m_128365_(ITEM, ItemCodec.save(e.stack()));
            items.add(t);
        }
        root.m_128365_(ITEMS, items);
        root.m_128365_("Extras", extras.m_6426_());
        return PlayerSnapshotCodec.encode(root);
    }

    /**
     * Decodes with an empty home server id.
     */
    public static GraveContents decode(byte[] data) {
        return decode(data, "");
    }

    /**
     * Decodes a stored grave, with the server it came from as home.
     */
    public static GraveContents of(Grave grave) {
        return decode(grave.data(), grave.serverId());
    }

    public static GraveContents decode(byte[] data, String home) {
        var root = PlayerSnapshotCodec.decode(data);
        // Marking runs on the whole tree before any stack is loaded from it.
        CompactMachines.markTree(root, home);
        List<Entry> entries = new ArrayList<>();
        // A missing Items list yields no entries.
        for (var t : root.m_128437_(ITEMS, 10)) {
            var c = (CompoundTag) t;
            var stack = ItemCodec.load(c.m_128469_(ITEM));
            // Stacks that load empty are dropped, so stacks() counts only non-empty ones.
            if (!stack.m_41619_()) {
                entries.add(new Entry(c.m_128461_(SLOT), stack));
            }
        }
        return new GraveContents(entries, root.m_128469_("Extras"));
    }
}
