// Stand-in for Dank Storage's DankInventory (Dank Storage can't be had here): the contents of one frequency, kept in
// DankSavedData. It is a Container too, for the dank's menu.
package tfar.dankstorage.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** The 27 slots of a tier-three dank, each holding up to 256 of an item. No slot is locked in this stand-in. */
public class DankInventory extends SimpleContainer implements DankInterface {
    public static final int SLOTS = 27;
    public static final int STACK_LIMIT = 256;

    private final Runnable changed;

    public DankInventory(Runnable changed) {
        super(SLOTS);
        this.changed = changed;
    }

    @Override
    public int m_6893_() {
        return STACK_LIMIT;
    }

    @Override
    public void m_6596_() {
        changed.run();
    }

    @Override
    public CompoundTag save() {
        ListTag items = new ListTag();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (s.m_41619_()) continue;
            CompoundTag item = s.m_255036_(1).m_41739_(new CompoundTag());
            item.m_128405_("Slot", i);
            item.m_128405_("ExtendedCount", s.m_41613_());
            items.add(item);
        }
        CompoundTag tag = new CompoundTag();
        // Dank Storage's inventory writes the tier it was made with, while this stub always writes
        // three, and read ignores DankStats.
        tag.m_128359_("DankStats", "three");
        tag.m_128365_("Items", items);
        return tag;
    }

    @Override
    public void read(CompoundTag tag) {
        for (int i = 0; i < m_6643_(); i++) super.m_6836_(i, ItemStack.f_41583_);
        for (Tag t : tag.m_128437_("Items", 10)) {
            CompoundTag item = (CompoundTag) t;
            int slot = item.m_128451_("Slot");
            if (slot < 0 || slot >= m_6643_()) continue;
            ItemStack s = ItemStack.m_41712_(item);
            if (item.m_128441_("ExtendedCount")) s.m_41764_(item.m_128451_("ExtendedCount"));
            super.m_6836_(slot, s);
        }
    }

    @Override
    public ItemStack getItemDank(int slot) {
        return m_8020_(slot);
    }

    @Override
    public void setItemDank(int slot, ItemStack stack) {
        m_6836_(slot, stack);
    }

    @Override
    public int getContainerSizeDank() {
        return m_6643_();
    }

    @Override
    public int getMaxStackSizeSensitive(ItemStack stack) {
        return STACK_LIMIT;
    }

    @Override
    public boolean hasGhostItem(int slot) {
        return false;
    }

    @Override
    public ItemStack getGhostItem(int slot) {
        return ItemStack.f_41583_;
    }

    @Override
    public void setChangedDank() {
        m_6596_();
    }
}
