package com.tortavik.bsp_inventorysync.give;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Room in a player's main inventory (slots 0 to 35; hotbar included, armour and offhand not).
 * Stacks are placed the way {@code GraveAccess} plans them: first onto equal stacks, then into
 * empty slots, each pass in ascending slot order, never above the item's own limit or 64.
 */
public final class Room {

    /** The main inventory's slot count. */
    private static final int MAIN = 36;

    private Room() {
    }

    /**
     * Puts as much of {@code s} as fits into the main slots. {@code s} shrinks by what was placed,
     * so what is left in it is the leftover (empty when everything fit).
     */
    public static void insert(Inventory inv, ItemStack s) {
        // The live stacks: the top-up pass grows them in place.
        List<ItemStack> main = new ArrayList<>(MAIN);
        for (int i = 0; i < MAIN; i++) {
            main.add(inv.m_8020_(i));
        }
        place(main, s);
        // The fill pass put new stacks into empty slots; only those are written back.
        for (int i = 0; i < MAIN; i++) {
            if (main.get(i) != inv.m_8020_(i)) {
                inv.m_6836_(i, main.get(i));
            }
        }
    }

    /**
     * How many more free main slots the player needs for all the stacks together, 0 when
     * everything fits. Worked out on copies: neither the inventory nor the stacks change.
     */
    public static int missing(ServerPlayer player, List<ItemStack> stacks) {
        Inventory inv = player.m_150109_();
        List<ItemStack> slots = new ArrayList<>(MAIN);
        for (int i = 0; i < MAIN; i++) {
            slots.add(inv.m_8020_(i).m_41777_());
        }
        int more = 0;
        for (ItemStack stack : stacks) {
            ItemStack s = stack.m_41777_();
            place(slots, s);
            // Each slot added here is one more the player has to free. Later stacks of the same
            // item may top it up, so two small leftovers of one item need one slot, not two.
            while (!s.m_41619_()) {
                slots.add(ItemStack.f_41583_);
                more++;
                place(slots, s);
            }
        }
        return more;
    }

    /** Places what fits of {@code s} in {@code slots}, shrinking {@code s} by what was placed. */
    private static void place(List<ItemStack> slots, ItemStack s) {
        // Read before s shrinks. The per-slot limit is the item's own maximum, capped at 64.
        int max = Math.min(s.m_41741_(), 64);
        for (int i = 0; i < slots.size() && !s.m_41619_(); i++) {
            ItemStack in = slots.get(i);
            if (!in.m_41619_() && ItemStack.m_150942_(in, s)) {
                int move = Math.min(s.m_41613_(), max - in.m_41613_());
                if (move > 0) {
                    in.m_41769_(move);
                    s.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < slots.size() && !s.m_41619_(); i++) {
            if (slots.get(i).m_41619_()) {
                int move = Math.min(s.m_41613_(), max);
                slots.set(i, s.m_255036_(move));
                s.m_41774_(move);
            }
        }
    }
}
