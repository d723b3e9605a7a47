package com.tortavik.bsp_inventorysync.data;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A placeholder ({@link ItemCodec}) stands in for an item whose mod is missing.
 * This guard stops it being used on blocks or in the air, and tells the player
 * what it is.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class PlaceholderGuard {

    private PlaceholderGuard() {}

    static final String NOTICE = "This is a placeholder for a missing mod's item.";

    /**
     * Highest priority so the placeholder is stopped before other handlers act on the stack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (ItemCodec.isPlaceholder(event.getItemStack())) {
            // Only item use is denied. The block's own interaction follows its separate result.
            event.setUseItem(Event.Result.DENY);
            tell(event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        if (ItemCodec.isPlaceholder(event.getItemStack())) {
            // Cancelling stops the item's use in the air.
            event.setCanceled(true);
            tell(event.getEntity());
        }
    }

    private static void tell(Player player) {
        if (!player.m_9236_().m_5776_()) {
            player.m_5661_(
                    Component.m_237113_(NOTICE).m_130940_(ChatFormatting.GRAY), true);
        }
    }
}
