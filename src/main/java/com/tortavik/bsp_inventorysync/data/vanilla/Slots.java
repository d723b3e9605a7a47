package com.tortavik.bsp_inventorysync.data.vanilla;

import com.tortavik.bsp_inventorysync.data.ItemCodec;
import com.tortavik.bsp_inventorysync.data.ItemRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** NBT conversion for the plain "Slot N -> item" lists. */
public final class Slots {

    private static final String SLOT = "Slot";
    private static final String ITEM = "Item";

    private Slots() {}

    /** Every non-empty slot as a "Slot"/"Item" list; excluded items are skipped. */
    static ListTag save(Container container) {
        // Slot numbers are container positions, so the list is sparse: empty and excluded slots
        // are left out, not stored as empty.
        ListTag list = new ListTag();
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_() || ItemRules.excluded(stack)) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128405_(SLOT, i);
            entry.m_128365_(ITEM, ItemCodec.save(stack));
            list.add(entry);
        }
        return list;
    }

    /** A list of per-slot stacks as a "Slot"/"Item" list tag; excluded items are skipped. */
    public static ListTag toTag(List<ItemStack> slots) {
        // Goes through a container so the same empty and excluded skipping applies; list index i
        // becomes slot i.
        SimpleContainer c = new SimpleContainer(slots.size());
        for (int i = 0; i < slots.size(); i++) {
            c.m_6836_(i, slots.get(i));
        }
        return save(c);
    }

    /** A saved "Slot"/"Item" list back as size per-slot stacks. */
    public static List<ItemStack> fromTag(ListTag list, int size) {
        // Always returns exactly size stacks; slots the list does not name stay empty.
        SimpleContainer c = new SimpleContainer(size);
        load(c, list);
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            out.add(c.m_8020_(i));
        }
        return out;
    }

    /** Clears the container, then fills it from a "Slot"/"Item" list. Returns stacks placed. */
    static int load(Container container, ListTag list) {
        // Clearing first means slots missing from the list end up empty instead of keeping old
        // items.
        container.m_6211_();
        int placed = 0;
        for (Tag t : list) {
            if (!(t instanceof CompoundTag entry)) {
                continue;
            }
            int slot = entry.m_128451_(SLOT);
            // Out-of-range entries are dropped silently. A duplicate slot overwrites the earlier
            // stack, and both count as placed.
            if (slot < 0 || slot >= container.m_6643_()) {
                continue;
            }
            ItemStack stack = ItemCodec.load(entry.m_128469_(ITEM));
            if (!stack.m_41619_()) {
                container.m_6836_(slot, stack);
                placed++;
            }
        }
        return placed;
    }
}
