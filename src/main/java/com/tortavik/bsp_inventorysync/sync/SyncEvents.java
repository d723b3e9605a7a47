/*
 * Forwards Forge server lifecycle, player, tick and world-save events to the active sync service
 * and to the give service. Sync.start and Sync.stop bracket server life, and each handler asks
 * Sync.active() for the current service, doing nothing for sync when it returns null. Login,
 * logout and tick still reach the give service while sync is inactive.
 */
package com.tortavik.bsp_inventorysync.sync;

import com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent;
import com.tortavik.bsp_inventorysync.give.GiveService;
import com.tortavik.bsp_inventorysync.storage.SaveCause;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handlers are static and registered on the Forge event bus for this mod id, so the class is never
 * instantiated.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class SyncEvents {
    private SyncEvents() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        Sync.start(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        Sync.stop();
    }

    /**
     * LOWEST priority makes this run after listeners registered at higher priorities for the same
     * login.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; any other entity returns before sync or give work
        // happens.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SyncService s = Sync.active();
        if (s != null) {
            // Wall-clock milliseconds are passed in so the service works from the caller's notion
            // of time.
            s.onLogin(player, System.currentTimeMillis());
        } else {
            // Sync inactive: still post an empty restore event so listeners
            // waiting on it can proceed.
            SyncService.postRestored(new InventoryRestoredEvent(
                    player, 0L, "", false, List.of(), 0));
            // Tell the give service the player has arrived.
            GiveService g = GiveService.peek();
            if (g != null) g.arrived(player, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The give service is notified even when sync is inactive.
        GiveService g = GiveService.peek();
        // This runs before the sync check and for any entity type, not only ServerPlayer.
        if (g != null) g.loggedOut(event.getEntity().m_20148_());
        SyncService s = Sync.active();
        if (s != null && event.getEntity() instanceof ServerPlayer player) {
            s.onLogout(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        SyncService s = Sync.active();
        if (s != null && event.getEntity() instanceof ServerPlayer player) {
            // The end-conquered flag is passed through so the service can tell this respawn apart
            // from one after death.
            s.onRespawn(player, event.isEndConquered(), System.currentTimeMillis());
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in both START and END phases, so filtering to END runs this once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        SyncService s = Sync.active();
        if (s != null) s.tick(System.currentTimeMillis());
        // The give service ticks on its own, even without an active sync.
        GiveService g = GiveService.peek();
        // The clock is read again here, so this value can be slightly later than the one given to
        // sync.
        if (g != null) g.tick(System.currentTimeMillis());
    }

    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        SyncService s = Sync.active();
        // Save all online players once per world save, triggered by the
        // overworld only.
        if (s != null && event.getLevel() instanceof ServerLevel level
                && level.m_46472_() == Level.f_46428_) {
            s.saveAll(level.m_7654_().m_6846_().m_11314_(), SaveCause.WORLD_SAVE);
        }
    }
}
