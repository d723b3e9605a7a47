// Stand-in for Minecraft's ItemEntity (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack lying in the world. */
public class ItemEntity extends Entity {
    private ItemStack item;
    @Nullable
    private UUID thrower;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    /** getItem */
    public ItemStack m_32055_() {
        return item;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    /** setThrower */
    public void m_32052_(@Nullable UUID thrower) {
        this.thrower = thrower;
    }

    /** getOwner / thrower */
    @Nullable
    public UUID thrower() {
        return thrower;
    }

    @Override
    public Component m_7755_() {
        return item.m_41786_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only the item and the thrower are written and read back here, while the game also saves
        // the age, the pickup delay and the health, and it discards an entity whose loaded item is
        // empty.
        tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        if (thrower != null) tag.m_128362_("Thrower", thrower);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
    }

    @Override
    public String toString() {
        return "ItemEntity[" + item + " at " + m_20182_() + "]";
    }
}
