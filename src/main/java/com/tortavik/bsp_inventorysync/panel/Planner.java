/*
 * Checks an Edit against one area's slots and works out the exact slot writes, returning either a
 * refusal or a plan of writes. Checks run in a fixed order: the shape of the edit, whether the
 * area still exists, then the rules for removing or adding. Planning only reads the SlotView;
 * Plan.commit is the one step that writes, and the same code serves live slots and decoded saves.
 * The caller supplies the totem test and whether the area accepts additions or removals.
 */
package com.tortavik.bsp_inventorysync.panel;

import com.tortavik.bsp_inventorysync.api.Edit;
import com.tortavik.bsp_inventorysync.api.EditResult;
import com.tortavik.bsp_inventorysync.api.ItemArea;
import com.tortavik.bsp_inventorysync.data.ItemCodec;
import com.tortavik.bsp_inventorysync.give.Gifts;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Decides whether an {@link Edit} can be made and exactly what it writes, without touching a
 * single slot. A change is accepted whole or refused as a value.
 */
final class Planner {

    private Planner() {}

    /**
     * A null refused means accepted; a refusal carries no writes. Writes map each slot to the full
     * stack it should hold afterwards.
     */
    record Plan(@Nullable EditResult.Outcome refused, String message, Map<Integer, ItemStack> writes) {

        static Plan refuse(EditResult.Outcome outcome, String message) {
            return new Plan(outcome, message, Map.of());
        }

        /** Writes every slot of the plan, or restores the ones touched and rethrows. */
        void commit(SlotView view) {
            // Keeps what each slot held, taken just before its write, in write order.
            Map<Integer, ItemStack> before = new LinkedHashMap<>();
            try {
                for (Map.Entry<Integer, ItemStack> w : writes.entrySet()) {
                    before.put(w.getKey(), view.get(w.getKey()).m_41777_());
                    view.set(w.getKey(), w.getValue());
                }
            } catch (RuntimeException e) {
                for (Map.Entry<Integer, ItemStack> b : before.entrySet()) {
                    try {
                        view.set(b.getKey(), b.getValue());
                    } catch (RuntimeException ignored) {
                        // Nothing to stand on: the caller rebroadcasts what actually remains.
                    }
                }
                // Rethrown so the caller logs it and answers FAILED.
                throw e;
            }
        }
    }

    /**
     * Refuses an edit that is missing, names no or an unknown area, names a grave, or names no
     * item; null when the edit is well formed.
     */
    static @Nullable Plan malformed(@Nullable Edit edit) {
        // Checked first so the calls below never see a null edit or area.
        if (edit == null || edit.area() == null) {
            return Plan.refuse(EditResult.Outcome.FAILED, "No change given.");
        }
        if (SnapshotItems.kind(edit.area()) == null) {
            return Plan.refuse(EditResult.Outcome.FAILED, "There is no area called " + edit.area() + ".");
        }
        // A grave is REFUSED, not FAILED: the area exists but cannot be edited here.
        if (SnapshotItems.kind(edit.area()) == ItemArea.Kind.GRAVE) {
            return Plan.refuse(EditResult.Outcome.REFUSED,
                    "A grave is not part of a player's items: it is only read (graveItems) and"
                            + " returned whole (returnGrave).");
        }
        // && binds tighter than ||: a Remove with no expected item, or an Add with no stack.
        if (edit instanceof Edit.Remove r && r.expected() == null
                || edit instanceof Edit.Add a && a.stack() == null) {
            return Plan.refuse(EditResult.Outcome.FAILED, "The change names no item.");
        }
        return null;
    }

    static Plan plan(String areaId, @Nullable SlotView view, boolean addable, boolean removable,
                     Edit edit, Predicate<ItemStack> carriesTotem) {
        // Checked again so plan can be called on its own.
        Plan bad = malformed(edit);
        if (bad != null) return bad;
        // A missing view means the area has gone since it was read, so the answer is CHANGED.
        if (view == null) {
            return Plan.refuse(EditResult.Outcome.CHANGED,
                    "There is no " + areaId + " any more; read the player again.");
        }
        if (edit instanceof Edit.Remove r) return remove(areaId, view, removable, r, carriesTotem);
        // Anything that is not a Remove is treated as an Add.
        return add(areaId, view, addable, (Edit.Add) edit, carriesTotem);
    }

    private static Plan remove(String areaId, SlotView view, boolean removable, Edit.Remove r,
                               Predicate<ItemStack> carriesTotem) {
        // For a 27-slot area, slots 0 through 26 are accepted and 27 is refused.
        if (r.slot() < 0 || r.slot() >= view.size()) {
            return Plan.refuse(EditResult.Outcome.FAILED, areaId + " has no slot " + r.slot() + ".");
        }
        if (r.count() < 1) return Plan.refuse(EditResult.Outcome.FAILED, "Remove at least 1.");
        if (!removable) {
            return Plan.refuse(EditResult.Outcome.REFUSED, areaId + " is a linked backpack: its items"
                    + " live in another backpack, so it is read-only here.");
        }
        ItemStack now = view.get(r.slot());
        // The totem lock is checked before staleness, so a locked slot is refused even if it
        // changed.
        if (!now.m_41619_() && carriesTotem.test(now)) {
            return Plan.refuse(EditResult.Outcome.REFUSED, "A Shatter Totem is locked (in this slot or"
                    + " inside its item): it can only be taken by BSP-Core's own rules.");
        }
        // Stale when the slot is empty, holds another item, or has fewer than asked: expecting 10
        // and finding 6 answers CHANGED with "now holds 6".
        if (now.m_41619_() || !same(now, r.expected()) || now.m_41613_() < r.count()) {
            String held = now.m_41619_() ? "nothing" : now.m_41613_() + " " + name(now);
            return Plan.refuse(EditResult.Outcome.CHANGED, areaId + " slot " + r.slot() + " now holds " + held
                    + "; read the player again.");
        }
        // Taking the whole count writes ItemStack.f_41583_; otherwise the remainder, e.g. 16 held
        // and 5 removed leaves 11.
        ItemStack after = now.m_41613_() == r.count()
                ? ItemStack.f_41583_
                : now.m_255036_(now.m_41613_() - r.count());
        return new Plan(null, "-" + r.count() + " " + name(now) + " from " + areaId + " slot " + r.slot(),
                Map.of(r.slot(), after));
    }

    private static Plan add(String areaId, SlotView view, boolean addable, Edit.Add a,
                            Predicate<ItemStack> carriesTotem) {
        ItemStack stack = a.stack();
        if (stack.m_41619_()) return Plan.refuse(EditResult.Outcome.FAILED, "Nothing to add.");
        if (!addable) {
            return Plan.refuse(EditResult.Outcome.REFUSED, "Items can only be removed from " + areaId + " here;"
                    + " add them to the inventory or the ender chest (a backpack or dank takes items only"
                    + " while its owner is online on the server making the change).");
        }
        if (ItemCodec.isPlaceholder(stack)) {
            return Plan.refuse(EditResult.Outcome.REFUSED, "A missing mod's item cannot be added.");
        }
        if (carriesTotem.test(stack)) {
            return Plan.refuse(EditResult.Outcome.REFUSED, "A Shatter Totem cannot be added, not even"
                    + " inside another item.");
        }
        // Refused because two items would share one inventory.
        if (SnapshotItems.carriesStorageId(stack)) {
            return Plan.refuse(EditResult.Outcome.REFUSED, "This item carries a backpack's or dank's"
                    + " contents id: two items would share one inventory. Add an empty one instead.");
        }
        // Items the gift rules refuse are refused here too.
        String refusal = Gifts.refusal(stack, stack.m_41613_());
        if (refusal != null) return Plan.refuse(EditResult.Outcome.REFUSED, refusal);

        // First top up matching stacks, then fill empty slots.
        int left = stack.m_41613_();
        Map<Integer, ItemStack> writes = new LinkedHashMap<>();
        // Pass 0 tops up non-empty matching stacks and pass 1 fills empty slots, so no slot is
        // written twice; both loops stop once left reaches 0.
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < view.size() && left > 0; i++) {
                ItemStack now = view.get(i);
                boolean fits = pass == 0 ? !now.m_41619_() && same(now, stack) : now.m_41619_();
                if (!fits) continue;
                // Adding 40 with a limit of 64 to a slot holding 50 gives room 14, writes 64 and
                // leaves 26 for the first empty slot.
                int room = view.limit(i, stack) - now.m_41613_();
                if (room <= 0) continue;
                int put = Math.min(room, left);
                writes.put(i, stack.m_255036_(now.m_41613_() + put));
                left -= put;
            }
        }
        // A partial fit refuses the whole add: 40 asked with 26 left over reports "Room for only
        // 14 of 40".
        if (left > 0) {
            int fit = stack.m_41613_() - left;
            return Plan.refuse(EditResult.Outcome.NO_ROOM, "Room for only " + fit + " of " + stack.m_41613_()
                    + " " + name(stack) + " in " + areaId + "; nothing was added.");
        }
        return new Plan(null, "+" + stack.m_41613_() + " " + name(stack) + " to " + areaId, writes);
    }

    /**
     * Whether two stacks are the same item: real items are matched the vanilla way, placeholders
     * of missing mods' items by the original stack they hold.
     */
    static boolean same(ItemStack a, ItemStack b) {
        // A placeholder matches only another placeholder holding the same original.
        if (ItemCodec.isPlaceholder(a) || ItemCodec.isPlaceholder(b)) {
            return ItemCodec.isPlaceholder(a) && ItemCodec.isPlaceholder(b)
                    && original(a).equals(original(b));
        }
        return ItemStack.m_150942_(a, b);
    }

    /** The stack a placeholder hides, without its count and slot keys. */
    private static CompoundTag original(ItemStack placeholder) {
        // The keys tied to count and slot are dropped, so two placeholders of the same item in
        // different amounts or slots still compare equal.
        CompoundTag o = placeholder.m_41783_().m_128469_("bsp_inventorysync:original").m_6426_();
        for (String key : new String[]{"Count", "Slot", "realCount", "ExtendedCount"}) o.m_128473_(key);
        return o;
    }

    static String name(ItemStack stack) {
        return stack.m_41786_().getString();
    }
}
