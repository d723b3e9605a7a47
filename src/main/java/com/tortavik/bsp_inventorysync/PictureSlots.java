package com.tortavik.bsp_inventorysync;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Display-only slots: nothing can be taken out of them or put into them.
 */
public final class PictureSlots {

    private PictureSlots() { }

    /** Swaps slots [0,count) with display-only ones that refuse all transfer, same coordinates and index. */
    public static void lock(AbstractContainerMenu menu, int count) {
        for (int i = 0; i < count && i < menu.f_38839_.size(); i++) {
            Slot old = menu.f_38839_.get(i);
            Slot locked = new Slot(old.f_40218_, old.m_150661_(), old.f_40220_, old.f_40221_) {
                @Override
                public boolean m_8010_(Player player) {
                    return false; // nothing can be picked up
                }

                @Override
                public boolean m_5857_(ItemStack stack) {
                    return false; // nothing can be placed
                }
            };
            locked.f_40219_ = i; // keep the slot's index in the menu
            menu.f_38839_.set(i, locked);
        }
    }
}
