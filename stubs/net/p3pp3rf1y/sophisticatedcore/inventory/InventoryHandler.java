// Stand-in for Sophisticated Core's InventoryHandler (Sophisticated Backpacks can't be had here): a storage's slots,
// written back to where the storage keeps them on every change. It is a Container too, for the backpack's menu.
package net.p3pp3rf1y.sophisticatedcore.inventory;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/** The slots of one storage, read from its "inventory" tag and saved back through {@code save} when they change. */
public class InventoryHandler extends ItemStackHandler implements Container {
    private final Consumer<CompoundTag> save;

    public InventoryHandler(int size, CompoundTag saved, Consumer<CompoundTag> save) {
        super(size);
        if (!saved.m_128456_()) deserializeNBT(saved);
        this.save = save;
    }

    @Override
    protected void onContentsChanged(int slot) {
        save.accept(serializeNBT());
    }

    @Override
    public int m_6643_() {
        return getSlots();
    }

    @Override
    public boolean m_7983_() {
        return stacks.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return getStackInSlot(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        return extractItem(slot, count, false);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack in = getStackInSlot(slot);
        stacks.set(slot, ItemStack.f_41583_);
        return in;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        setStackInSlot(slot, stack);
    }

    @Override
    public void m_6596_() {
        onContentsChanged(-1);
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < stacks.size(); i++) stacks.set(i, ItemStack.f_41583_);
        onContentsChanged(-1);
    }
}
