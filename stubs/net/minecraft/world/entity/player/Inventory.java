// Stand-in for Minecraft's Inventory (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A player's inventory: 36 main slots (0-8 the hotbar), 4 armour slots (36-39, feet first), the offhand (40). */
public class Inventory implements Container {
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected */
    public int f_35977_;
    /** player */
    public final Player f_35978_;
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** isHotbarSlot */
    public static boolean m_36045_(int slot) {
        return slot >= 0 && slot < 9;
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return m_36045_(f_35977_) ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    @Override
    public boolean m_7983_() {
        return compartments.stream().allMatch(l -> l.stream().allMatch(ItemStack::m_41619_));
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> l : compartments) {
            if (slot < l.size()) return l.get(slot);
            slot -= l.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> l : compartments) {
            if (slot < l.size()) {
                l.set(slot, stack);
                return;
            }
            slot -= l.size();
        }
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack in = m_8020_(slot);
        if (in.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack out = in.m_41620_(count);
        if (in.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return out;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack in = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return in;
    }

    /** removeFromSelected(fullStack) */
    public ItemStack m_182403_(boolean fullStack) {
        ItemStack sel = m_36056_();
        return sel.m_41619_() ? ItemStack.f_41583_ : m_7407_(f_35977_, fullStack ? sel.m_41613_() : 1);
    }

    /**
     * This does nothing in this stub, while the game's setChanged increments the inventory's
     * change counter.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        // This stub accepts only the owning player, and only while alive, while the game refuses
        // once its owner is removed and otherwise accepts any player within eight blocks (a
        // squared distance of 64).
        return player == f_35978_ && f_35978_.m_6084_();
    }

    @Override
    public void m_6211_() {
        compartments.forEach(l -> l.replaceAll(s -> ItemStack.f_41583_));
    }

    /** getFreeSlot: the first empty main slot, or -1 */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    /** getSlotWithRemainingSpace: the selected slot, the offhand, then the main slots; -1 if none */
    public int m_36050_(ItemStack stack) {
        if (hasRoomFor(m_8020_(f_35977_), stack)) return f_35977_;
        if (hasRoomFor(m_8020_(40), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) {
            if (hasRoomFor(f_35974_.get(i), stack)) return i;
        }
        return -1;
    }

    private boolean hasRoomFor(ItemStack in, ItemStack stack) {
        return !in.m_41619_() && ItemStack.m_150942_(in, stack) && in.m_41753_()
                && in.m_41613_() < Math.min(in.m_41741_(), m_6893_());
    }

    /** add: puts as much of the stack as fits, shrinking it; true when some went in */
    public boolean m_36054_(ItemStack stack) {
        // When nothing fits, this stub returns false and leaves the stack as it is, while the game
        // empties the stack and returns true for a player in creative mode (instabuild). The game
        // also sends only a damaged item down the single free slot path, not every unstackable
        // one.
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        if (!stack.m_41753_()) {
            int free = m_36062_();
            if (free < 0) return false;
            f_35974_.set(free, stack.m_41777_());
            stack.m_41764_(0);
            return true;
        }
        while (!stack.m_41619_()) {
            int slot = m_36050_(stack);
            if (slot >= 0) {
                ItemStack in = m_8020_(slot);
                int moved = Math.min(stack.m_41613_(), Math.min(in.m_41741_(), m_6893_()) - in.m_41613_());
                in.m_41769_(moved);
                stack.m_41774_(moved);
                continue;
            }
            int free = m_36062_();
            if (free < 0) break;
            int moved = Math.min(stack.m_41613_(), stack.m_41741_());
            f_35974_.set(free, stack.m_255036_(moved));
            stack.m_41774_(moved);
        }
        return stack.m_41613_() < before;
    }

    /** placeItemBackInInventory: what does not fit drops at the player's feet */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    /** dropAll */
    public void m_36071_() {
        for (NonNullList<ItemStack> l : compartments) {
            for (int i = 0; i < l.size(); i++) {
                ItemStack s = l.get(i);
                if (!s.m_41619_()) {
                    f_35978_.m_36176_(s, true);
                    l.set(i, ItemStack.f_41583_);
                }
            }
        }
    }

    /** save(list) */
    public ListTag m_36026_(ListTag out) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (s.m_41619_()) continue;
            CompoundTag t = s.m_41739_(new CompoundTag());
            int slot = i < 36 ? i : i < 40 ? 100 + i - 36 : 150;
            t.m_128344_("Slot", (byte) slot);
            out.add(t);
        }
        return out;
    }

    /** load(list) */
    public void m_36035_(ListTag list) {
        m_6211_();
        for (Tag t : list) {
            CompoundTag c = (CompoundTag) t;
            int slot = c.m_128445_("Slot") & 255;
            int index = slot < 36 ? slot : slot >= 100 && slot < 104 ? 36 + slot - 100 : slot == 150 ? 40 : -1;
            if (index >= 0) m_6836_(index, ItemStack.m_41712_(c));
        }
    }

    @Override
    public int m_18947_(Item item) {
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (s.m_150930_(item)) n += s.m_41613_();
        }
        return n;
    }
}
