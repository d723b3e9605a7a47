package com.tortavik.bsp_inventorysync.panel;

import net.minecraft.world.item.ItemStack;

/** The slots of one item area, live or saved, as the planner sees them. */
interface SlotView {

    int size();

    ItemStack get(int slot);

    /**
     * This may throw; Plan.commit then restores the slots already written.
     */
    void set(int slot, ItemStack stack);

    /** The most of {@code stack} the slot may hold. */
    int limit(int slot, ItemStack stack);
}
