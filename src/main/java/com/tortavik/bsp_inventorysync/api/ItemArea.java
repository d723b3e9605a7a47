package com.tortavik.bsp_inventorysync.api;

import java.util.List;

import javax.annotation.Nullable;

/** One storage area of the view, with its slots. */
public record ItemArea(String id, Kind kind, boolean addable, boolean removable, @Nullable ItemPlace place, List<ItemSlot> slots) {

    public enum Kind {
        INVENTORY, ARMOR, OFFHAND, CURSOR, ENDER_CHEST,
        CURIOS, CURIOS_COSMETIC, BACKPACK, DANK, GRAVE
    }

    public ItemArea {
        // Rejects a null list or null slots, and keeps later changes to the caller's list out.
        slots = List.copyOf(slots);
    }

    public int size() {
        return slots.size();
    }

    public ItemSlot slot(int index) {
        // An index outside 0..size()-1 throws, as List.get does.
        return slots.get(index);
    }

    /** The part of the id after the first slash, or "" when there is none. */
    public String key() {
        // Only the first slash splits the id: "curios/ring" gives "ring", "a/b/c" gives "b/c", and
        // "inventory" gives "".
        int slash = id.indexOf('/');
        return slash < 0 ? "" : id.substring(slash + 1);
    }
}
