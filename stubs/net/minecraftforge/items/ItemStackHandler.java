// Stand-in for Forge's ItemStackHandler (Forge can't be had here): the plain item slots the other mods' stand-ins
// build on, as their mods build on Forge's.
package net.minecraftforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots, saved as {Items: [{Slot, id, Count, tag}], Size}. */
public class ItemStackHandler implements IItemHandlerModifiable {
    protected NonNullList<ItemStack> stacks;

    public ItemStackHandler(int size) {
        stacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
        ItemStack in = stacks.get(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!in.m_41619_() && !ItemStack.m_150942_(in, stack)) return stack;
        int moved = Math.min(stack.m_41613_(), limit - in.m_41613_());
        if (moved <= 0) return stack;
        if (!simulate) {
            if (in.m_41619_()) stacks.set(slot, stack.m_255036_(moved));
            else in.m_41769_(moved);
            onContentsChanged(slot);
        }
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack in = stacks.get(slot);
        if (amount <= 0 || in.m_41619_()) return ItemStack.f_41583_;
        // Unlike Forge, which also caps the amount at the stack's maximum size, this stub caps it
        // only at the slot's count.
        int moved = Math.min(amount, in.m_41613_());
        if (simulate) return in.m_255036_(moved);
        ItemStack out = in.m_41620_(moved);
        if (in.m_41619_()) stacks.set(slot, ItemStack.f_41583_);
        onContentsChanged(slot);
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    /** Called after a slot changed. */
    protected void onContentsChanged(int slot) {
    }

    public CompoundTag serializeNBT() {
        ListTag items = new ListTag();
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).m_41619_()) continue;
            CompoundTag item = stacks.get(i).m_41739_(new CompoundTag());
            item.m_128405_("Slot", i);
            items.add(item);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", items);
        tag.m_128405_("Size", stacks.size());
        return tag;
    }

    /**
     * Unlike Forge, which calls onLoad() after reading, this stub calls no hook after
     * deserializing.
     */
    public void deserializeNBT(CompoundTag tag) {
        stacks = NonNullList.m_122780_(tag.m_128425_("Size", 99) ? tag.m_128451_("Size") : stacks.size(),
                ItemStack.f_41583_);
        for (Tag t : tag.m_128437_("Items", 10)) {
            CompoundTag item = (CompoundTag) t;
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < stacks.size()) stacks.set(slot, ItemStack.m_41712_(item));
        }
    }
}
