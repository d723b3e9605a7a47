/*
 * Writes the player's ender chest to an Items tag and reads it back, leaving the slot-list
 * encoding in both directions to the shared Slots helper.
 */
package com.tortavik.bsp_inventorysync.data.vanilla;

import com.tortavik.bsp_inventorysync.api.DataModule;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * The ender chest, stored in the same slot-list format as the inventory.
 */
public final class EnderChestModule implements DataModule {
    public static final String ID = "ender_chest";
    private static final String ITEMS = "Items";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void save(ServerPlayer player, CompoundTag out) {
        out.m_128365_(ITEMS, Slots.save(player.m_36327_()));
    }

    @Override
    public void load(ServerPlayer player, CompoundTag in) {
        // Type 10 is the NBT compound type, so only a list of compounds under Items is passed to
        // Slots.
        Slots.load(player.m_36327_(), in.m_128437_(ITEMS, 10));
    }
}
