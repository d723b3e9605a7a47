package com.tortavik.bsp_inventorysync.client;

import com.tortavik.bsp_inventorysync.compat.CompactMachines;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds a grey {@code Room on <server>} tooltip line to Compact Machine items
 * whose home is known.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync", value = Dist.CLIENT)
public final class MachineTooltip {

    private MachineTooltip() {
    }

    /** The tooltip line for a machine whose room is on {@code home}. */
    public static String line(String home) {
        // For example, home "lobby" gives "Room on lobby". It is public so other code can match
        // the same wording.
        return "Room on " + home;
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // No line is added when the machine's home is unknown, that is, when the Optional is
        // empty.
        CompactMachines.home(event.getItemStack()).ifPresent(home -> event.getToolTip()
                .add(Component.m_237113_(line(home)).m_130940_(ChatFormatting.GRAY)));
    }
}
