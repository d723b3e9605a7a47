/*
 * Registers client-only pieces on the mod event bus: a block entity renderer for the grave block
 * entity type, and, at client setup, a viewer function that GraveMotes can call with a level.
 */
package com.tortavik.bsp_inventorysync.client;

import com.tortavik.bsp_inventorysync.grave.GraveMotes;
import com.tortavik.bsp_inventorysync.grave.GraveRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client registration: the grave renderer and the grave motes viewer. */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    private ClientSetup() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(GraveRegistry.GRAVE_ENTITY.get(), GraveRenderer::new);
    }

    /** Tells GraveMotes the local player's position when they are in the given level, else null. */
    @SuppressWarnings("resource")
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The level is compared by reference with ==, so a position comes back only for the exact
        // level object the player is in; the null check covers times when there is no local
        // player, such as before joining a world.
        GraveMotes.setViewer(level -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            return player != null && player.m_9236_() == level ? player.m_20182_() : null;
        });
    }
}
