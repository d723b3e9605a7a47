package com.tortavik.bsp_inventorysync.give;

import com.tortavik.bsp_inventorysync.compat.BspCore;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/** The rules every giveaway shares: the give command and the staff panel's add. */
public final class Gifts {

    /** At most this many full stacks in one give. */
    private static final int MAX_STACKS = 100;

    private Gifts() {
    }

    /**
     * Why {@code count} of {@code item} may not be given, or null when they may. A live Shatter
     * Totem is never given, the count must be at least 1, and at most {@value #MAX_STACKS} full
     * stacks go at once: 6400 diamonds pass and 6401 do not, 100 of an unstackable item pass and
     * 101 do not.
     */
    @Nullable
    public static String refusal(ItemStack item, int count) {
        if (BspCore.isLiveTotem(item)) {
            return "A Shatter Totem cannot be given.";
        }
        if (count < 1) {
            return "Give at least 1.";
        }
        // In long, so a large stack size times 100 cannot overflow.
        long most = (long) MAX_STACKS * item.m_41741_();
        if (count > most) {
            return "At most " + MAX_STACKS + " stacks (" + most + ") can be given at once.";
        }
        return null;
    }
}
