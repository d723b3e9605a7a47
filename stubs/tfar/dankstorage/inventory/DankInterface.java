// Stand-in for Dank Storage's DankInterface (Dank Storage can't be had here): only what this mod calls.
package tfar.dankstorage.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** The contents of one dank frequency. */
public interface DankInterface {
    /** The contents as a tag: {DankStats, Items: [{Slot, id, Count, tag, ExtendedCount}]}. */
    CompoundTag save();

    /** Reads back what save wrote. */
    void read(CompoundTag tag);

    ItemStack getItemDank(int slot);

    void setItemDank(int slot, ItemStack stack);

    int getContainerSizeDank();

    /** How many of the stack one slot holds. */
    int getMaxStackSizeSensitive(ItemStack stack);

    /** Whether the slot is locked to one item (a ghost item). */
    boolean hasGhostItem(int slot);

    ItemStack getGhostItem(int slot);

    void setChangedDank();
}
