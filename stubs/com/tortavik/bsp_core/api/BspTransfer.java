// Stand-in for BSP-Core's BspTransfer (BSP-Core can't be had here): only what this mod calls.
package com.tortavik.bsp_core.api;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** BSP-Core's server transfers: which players are on their way, and handing items back. */
public final class BspTransfer {
    private static final Set<UUID> TRANSFERRING = ConcurrentHashMap.newKeySet();

    private BspTransfer() {
    }

    /** Gives the stacks back to the player (what does not fit drops at their feet) and tells them. */
    public static void handBack(ServerPlayer player, List<ItemStack> stacks, String key) {
        for (ItemStack s : stacks) player.m_150109_().m_150079_(s.m_41777_());
        player.m_213846_(Component.m_237113_(key));
    }

    /** Whether a transfer of this player to another server is under way. */
    public static boolean isTransferring(UUID player) {
        return TRANSFERRING.contains(player);
    }

    /** Stand-in: marks the start (true) or end (false) of a player's transfer. */
    public static void setTransferring(UUID player, boolean transferring) {
        if (transferring) TRANSFERRING.add(player); else TRANSFERRING.remove(player);
    }
}
