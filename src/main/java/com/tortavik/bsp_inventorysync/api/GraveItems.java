package com.tortavik.bsp_inventorysync.api;

import java.util.List;

/** A grave's contents, for viewing. */
public record GraveItems(List<ItemArea> areas, int xp) {

    public GraveItems {
        // Rejects a null list or null elements, and makes the list unmodifiable.
        areas = List.copyOf(areas);
    }
}
