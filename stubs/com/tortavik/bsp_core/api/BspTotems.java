// Stand-in for BSP-Core's BspTotems (BSP-Core can't be had here): only what this mod calls.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPCore;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** BSP-Core's Shatter Totems, for other mods. */
public final class BspTotems {
    private BspTotems() {
    }

    /** A live Shatter Totem: the registered totem item, not marked Spent. */
    public static boolean isTotem(ItemStack stack) {
        if (!BSPCore.SHATTER_TOTEM.isPresent() || !stack.m_150930_(BSPCore.SHATTER_TOTEM.get())) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128471_("Spent");
    }

    /** Puts a totem back into the player's inventory; what does not fit drops at their feet. */
    public static void giveBack(ServerPlayer player, ItemStack totem) {
        player.m_150109_().m_150079_(totem);
    }
}
