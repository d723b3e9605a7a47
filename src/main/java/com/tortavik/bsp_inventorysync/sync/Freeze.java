/*
 * Cancels or undoes a frozen player's actions in Forge handlers at HIGHEST priority, so the
 * refusal happens before lower-priority handlers run, which by default skip a cancelled event.
 * Each handler asks SyncService.isSyncing with the player's m_20148_() value, mostly through
 * frozen(). Nothing is stored here, so a player counts as frozen only while SyncService reports
 * them as syncing.
 */
package com.tortavik.bsp_inventorysync.sync;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * While a player is {@linkplain SyncService#isSyncing frozen}, the ways they
 * could touch the world are refused: interacting, attacking, picking up,
 * tossing, issuing commands, breaking blocks, taking damage and opening
 * containers.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class Freeze {
    private Freeze() {}

    /**
     * This is true only for a ServerPlayer that SyncService reports as syncing. Other entities and
     * null give false, so non-player entities are never blocked.
     */
    private static boolean frozen(Entity entity) {
        return entity instanceof ServerPlayer player && SyncService.isSyncing(player.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent event) {
        // Some PlayerInteractEvent subtypes are not cancelable, and setCanceled throws on those,
        // so the check must come first.
        if (event.isCancelable() && frozen(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (frozen(event.getEntity())) { event.setCanceled(true); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPickup(EntityItemPickupEvent event) {
        if (frozen(event.getEntity())) { event.setCanceled(true); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onToss(ItemTossEvent event) {
        if (frozen(event.getPlayer())) {
            // Put the tossed stack back; the toss is cancelled only if all of
            // it fit, otherwise the remainder still drops.
            ItemStack stack = event.getEntity().m_32055_();
            event.getPlayer().m_150109_().m_36054_(stack);
            if (stack.m_41619_()) { event.setCanceled(true); }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCommand(CommandEvent event) {
        // Only a command source whose m_81373_() is a syncing ServerPlayer is refused, and every
        // other source runs as normal.
        if (event.getParseResults().getContext().getSource().m_81373_()
                instanceof ServerPlayer player && SyncService.isSyncing(player.m_20148_())) {
            event.setCanceled(true);
            // This is the only handler that tells the player why the action was refused; the other
            // refusals happen silently.
            player.m_5661_(Component.m_237113_("Your items are still loading. Try again in a moment.")
                    .m_130940_(ChatFormatting.GOLD), false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (frozen(event.getPlayer())) { event.setCanceled(true); }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingAttackEvent event) {
        // LivingAttackEvent is checked against the entity being hit, so this blocks damage to a
        // frozen player, while onAttack stops the player's own attacks.
        if (frozen(event.getEntity())) { event.setCanceled(true); }
    }

    /** Closes any container other than the player's own inventory opened while frozen. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        // The event is not cancelled here; instead, a container that differs by reference from
        // f_36095_ is shut with m_6915_().
        if (frozen(event.getEntity()) && event.getEntity() instanceof ServerPlayer player
                && event.getContainer() != player.f_36095_) {
            player.m_6915_();
        }
    }
}
