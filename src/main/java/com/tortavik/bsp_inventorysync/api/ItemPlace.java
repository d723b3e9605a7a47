package com.tortavik.bsp_inventorysync.api;

import java.util.List;

/**
 * Where an area sits: the area id, the slot in it, and the chain of
 * containers inside, from the outermost inward.
 */
public record ItemPlace(String area, int slot, List<String> inside) {
    /**
     * Rejects null, and freezes the chain so the order stays as given.
     */
    public ItemPlace { inside = List.copyOf(inside);
    }

}
