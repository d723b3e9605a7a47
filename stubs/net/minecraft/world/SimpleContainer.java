// Stand-in for Minecraft's SimpleContainer (the game can't be had here): only what this mod calls.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A plain container of a fixed number of slots. */
public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack in = m_8020_(slot);
        if (in.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack out = in.m_41620_(count);
        if (in.m_41619_()) items.set(slot, ItemStack.f_41583_);
        m_6596_();
        return out;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack in = m_8020_(slot);
        if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.f_41583_);
        return in;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    /**
     * Does nothing here, while Minecraft's SimpleContainer tells each of its registered listeners
     * that the contents changed.
     */
    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        items.clear();
        m_6596_();
    }

    /** createTag: the stacks in slot order, empty ones left out */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) continue;
            CompoundTag t = items.get(i).m_41739_(new CompoundTag());
            t.m_128344_("Slot", (byte) i);
            list.add(t);
        }
        return list;
    }

    /** fromTag */
    public void m_7797_(ListTag list) {
        // Each stack returns to the slot saved under "Slot". Minecraft's SimpleContainer saves no
        // slot number and adds the loaded stacks one after another, so their positions can shift.
        m_6211_();
        for (Tag t : list) {
            CompoundTag c = (CompoundTag) t;
            int slot = c.m_128445_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(c));
        }
    }

    /** Stand-in: the stacks, read-only. */
    public List<ItemStack> stacks() {
        return List.copyOf(items);
    }
}
