// Stand-in for BSP-Core's ShatterTotemItemEntity (BSP-Core can't be had here): only what this mod calls.
package com.tortavik.bsp_core.totem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A Shatter Totem lying in the world: BSP-Core's own entity for it, not an ItemEntity. */
public class ShatterTotemItemEntity extends Entity {
    private final ItemStack item;

    public ShatterTotemItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        m_6034_(x, y, z);
        this.item = item;
    }

    /** The totem stack it carries. */
    public ItemStack getItem() {
        return item;
    }
}
