package com.tortavik.bsp_inventorysync.panel;

import com.tortavik.bsp_inventorysync.api.ItemArea;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Reads a grave's items into item areas; the work is done by
 * {@link SnapshotItems#readGrave}.
 */
public final class GraveItemsReader {

    private GraveItemsReader() {}

    /** The grave's stacks and extra data as item areas. */
    public static List<ItemArea> read(List<ItemStack> stacks, CompoundTag extras) {
        // Nothing is added to readGrave here. Any rule for empty stacks or extras belongs to
        // readGrave.
        return SnapshotItems.readGrave(stacks, extras);
    }
}
