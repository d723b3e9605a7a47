/*
 * Copies a player's inventory into a tag and back. save writes the slot list through Slots.save,
 * the selected hotbar index and, when it is non-empty and not excluded by ItemRules, the cursor
 * stack of f_36096_. load reverses this in order: Slots.load clears the inventory before filling
 * it, the index is checked before use, a missing cursor key leaves the cursor empty, then the
 * client is told the selected slot and the menus are refreshed.
 */
package com.tortavik.bsp_inventorysync.data.vanilla;

import com.tortavik.bsp_inventorysync.api.DataModule;
import com.tortavik.bsp_inventorysync.data.ItemCodec;
import com.tortavik.bsp_inventorysync.data.ItemRules;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Full inventory: every inventory slot plus the selected hotbar slot and cursor stack. */
public final class InventoryModule implements DataModule {

    public static final String ID = "inventory";

    private static final String ITEMS = "Items";
    private static final String SELECTED = "Selected";
    private static final String CURSOR = "Cursor";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void save(ServerPlayer player, CompoundTag out) {
        Inventory inv = player.m_150109_();
        out.m_128365_(ITEMS, Slots.save(inv));
        out.m_128405_(SELECTED, inv.f_35977_);
        ItemStack cursor = player.f_36096_.m_142621_();
        // Empty or excluded cursor stacks get no key at all, and load reads that absence as an
        // empty cursor.
        if (!cursor.m_41619_() && !ItemRules.excluded(cursor)) {
            out.m_128365_(CURSOR, ItemCodec.save(cursor));
        }
    }

    @Override
    public void load(ServerPlayer player, CompoundTag in) {
        Inventory inv = player.m_150109_();
        Slots.load(inv, in.m_128437_(ITEMS, 10));
        int selected = in.m_128451_(SELECTED);
        // A saved index rejected by Inventory.m_36045_ becomes 0, so the field never keeps a value
        // that check refuses.
        inv.f_35977_ = Inventory.m_36045_(selected) ? selected : 0;
        ItemStack cursor = in.m_128425_(CURSOR, 10)
                ? ItemCodec.load(in.m_128469_(CURSOR))
                : ItemStack.f_41583_;
        player.f_36096_.m_142503_(cursor);
        // Tell the client which hotbar slot is selected.
        if (player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(inv.f_35977_));
        }
        player.f_36095_.m_150429_();
        // The second refresh is skipped when both fields hold the same menu, so that menu is not
        // refreshed twice.
        if (player.f_36096_ != player.f_36095_) {
            player.f_36096_.m_150429_();
        }
    }
}
