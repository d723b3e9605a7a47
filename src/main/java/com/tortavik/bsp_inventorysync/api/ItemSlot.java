package com.tortavik.bsp_inventorysync.api;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * One slot: its stack and, when the item is not known on this server, the
 * missing item's name in {@link #missingItem}.
 */
public record ItemSlot(int index, ItemStack stack, @Nullable String missingItem, boolean locked) {

    public boolean isEmpty() {
        // Emptiness comes from the stack alone. A locked slot or one with missingItem set can
        // still be empty.
        return stack.m_41619_();
    }
}
