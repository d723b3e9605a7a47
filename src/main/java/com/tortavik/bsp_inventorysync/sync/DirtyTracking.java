/*
 * Feeds AdvancementsModule from Forge events: an advancement progress change by a ServerPlayer
 * marks that player dirty, and logout forgets them. Both calls are keyed by the player's
 * m_20148_() value, and any state lives in AdvancementsModule.
 */
package com.tortavik.bsp_inventorysync.sync;

import com.tortavik.bsp_inventorysync.data.vanilla.AdvancementsModule;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Marks a player's advancements dirty whenever their progress changes, and
 * forgets that state when the player logs out.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class DirtyTracking {
    private DirtyTracking() {}

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementProgressEvent event) {
        // Progress events for entities that are not a ServerPlayer are ignored, so only
        // server-side players are ever marked.
        if (event.getEntity() instanceof ServerPlayer player) {
            AdvancementsModule.markDirty(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Unlike onAdvancement, this has no ServerPlayer check, so every logged-out entity is
        // passed to forget.
        AdvancementsModule.forget(event.getEntity().m_20148_());
    }
}
