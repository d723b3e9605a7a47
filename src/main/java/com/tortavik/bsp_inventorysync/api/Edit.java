package com.tortavik.bsp_inventorysync.api;

import net.minecraft.world.item.ItemStack;

/**
 * One change for {@link InventorySyncApi#edit}. Stacks are copied on
 * construction, so later changes to the caller's stacks don't leak in.
 */
public sealed interface Edit {

    /** The id of the area the change applies to. */
    String area();

    /**
     * Remove up to {@code count} items from {@code slot}, which is expected to
     * hold {@code expected}.
     */
    record Remove(String area, int slot, ItemStack expected, int count) implements Edit {
        public Remove {
            // Reassigning the parameter here makes the record keep its own copy. A null expected
            // stack throws a NullPointerException.
            expected = expected.m_41777_();
        }
    }

    /** Insert a stack into the area. */
    record Add(String area, ItemStack stack) implements Edit {
        public Add {
            // A null stack throws here, so an Add always holds a stack.
            stack = stack.m_41777_();
        }
    }

    static Remove remove(String area, int slot, ItemStack expected, int count) {
        // Shorthand for the record constructor. The stack copy still happens there.
        return new Remove(area, slot, expected, count);
    }

    static Add add(String area, ItemStack stack) {
        return new Add(area, stack);
    }
}
