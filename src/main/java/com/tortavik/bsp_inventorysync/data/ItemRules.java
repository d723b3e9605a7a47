package com.tortavik.bsp_inventorysync.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/**
 * Which items must NOT travel between servers.
 *
 * <p>A rule is a predicate over the stack. Any ONE matching rule excludes
 * the item -- there is no allow list, so this can only ever REMOVE items
 * from a sync, never add them.
 */
public final class ItemRules {

    private ItemRules() {}

    /**
     * Copy-on-write lets excluded() iterate without a lock while rules are added or removed on
     * another thread.
     */
    private static final java.util.List<Predicate<ItemStack>> EXCLUSIONS =
            new CopyOnWriteArrayList<>();

    /** Excludes every stack matching {@code rule}. */
    public static void addExclusion(Predicate<ItemStack> rule) {
        EXCLUSIONS.add(rule);
    }

    /**
     * Matches by equals, so a lambda rule must be removed with the same instance that was added.
     */
    public static boolean removeExclusion(Predicate<ItemStack> rule) {
        return EXCLUSIONS.remove(rule);
    }

    public static boolean excluded(ItemStack stack) {
        // An empty stack is never excluded, whatever the rules say.
        if (stack.m_41619_()) return false;
        for (Predicate<ItemStack> rule : EXCLUSIONS) {
            if (rule.test(stack)) return true;
        }
        return false;
    }
}
