package com.tortavik.bsp_inventorysync.grave;

import com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Graves' Forge hooks: the grave service's lifecycle, death handling, and keeping grave blocks from being broken or blown
 * up. Right-clicking a grave opens it.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class GraveEvents {

    private GraveEvents() {
    }

    /**
     * At LOW priority, ServerStarted handlers with higher priority run before the service starts.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onServerStarted(ServerStartedEvent event) {
        GraveService.start(event.getServer());
    }

    /**
     * Once a player's inventory is restored, hands over their pending grave returns.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRestored(InventoryRestoredEvent event) {
        var s = GraveService.active();
        if (s != null) {
            s.deliverReturns(List.of(event.getEntity()), true);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GraveService.stop();
    }

    // --- Death time ---

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        var s = GraveService.active();
        if (s != null && event.getEntity() instanceof ServerPlayer player) {
            s.recordLayout(player, event.getSource());
        }
    }

    /**
     * Priority LOWEST, and cancelled events too, so the service sees the final drops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDrops(LivingDropsEvent event) {
        var s = GraveService.active();
        if (s != null && event.getEntity() instanceof ServerPlayer player) {
            if (event.isCanceled()) {
                // the drops were cancelled elsewhere
                s.dropsCancelled(player);
            } else {
                s.onDrops(player, event.getSource(), event.getDrops(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Experience the service holds for the grave is not dropped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        var s = GraveService.active();
        if (s != null && event.getEntity() instanceof ServerPlayer player) {
            // Zeroing as well as cancelling leaves no experience, even for handlers that look past
            // the cancel.
            if (s.holdXp(player, event.getDroppedExperience())) {
                event.setDroppedExperience(0);
                event.setCanceled(true);
            }
        }
    }

    // --- Grave blocks: never removed, and breaking one is not meant ---

    /**
     * Right-clicking a grave opens it; vanilla's use is swallowed entirely.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Clicks on any other block pass untouched.
        if (!event.getLevel().m_8055_(event.getPos()).m_60713_(GraveRegistry.GRAVE.get())) {
            return;
        }
        // The click is cancelled with SUCCESS on both sides, so client and server agree it was
        // handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Only the server acts, and only for the main hand, so a click is handled once.
        if (event.getLevel().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var s = GraveService.active();
        if (s == null) {
            player.m_5661_(Component.m_237113_("Graves are off on this server.").m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        s.access().openAt(player, level, event.getPos());
    }

    /**
     * Graves cannot be broken; the player is told why.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Cancelling at HIGHEST stops later break handlers. GraveBlock.onDestroyedByPlayer refuses
        // removal as well.
        if (event.getState().m_60713_(GraveRegistry.GRAVE.get())) {
            event.setCanceled(true);
            // The event's player may be null, so the message goes out only when there is one.
            if (event.getPlayer() != null) {
                event.getPlayer().m_5661_(Component.m_237113_("A grave cannot be broken: it goes when it is emptied.")
                        .m_130940_(ChatFormatting.RED), true);
            }
        }
    }

    /**
     * No explosion reduces a grave to debris: each one is stripped out of the blown zone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Running at LOWEST also strips grave positions that other handlers added to the list.
        event.getAffectedBlocks().removeIf(pos -> event.getLevel().m_8055_(pos).m_60713_(GraveRegistry.GRAVE.get()));
    }

    // --- Readiness gates ---

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        var s = GraveService.active();
        if (s != null) {
            s.respawned(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        var s = GraveService.active();
        if (s != null) {
            s.loggedOut(event.getEntity().m_20148_());
        }
    }

    /**
     * Runs the grave service at the end of each server tick.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        var s = GraveService.active();
        // ServerTickEvent fires at both START and END, so checking the phase runs the service once
        // per tick.
        if (event.phase == TickEvent.Phase.END && s != null) {
            s.tick(System.currentTimeMillis());
        }
    }
}
