package com.tortavik.bsp_inventorysync.fix;

import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Re-sends the XP values and every active effect to the client right after a
 * dimension change.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class TeleportResend {

    /**
     * Never instantiated; the class only carries static event handlers.
     */
    private TeleportResend() {
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only ServerPlayer instances are resent; any other entity on the event is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            resend(player);
        }
    }

    /** Re-sends the XP and active effects to the player's connection. */
    public static void resend(ServerPlayer player) {
        // With f_8906_ null there is nothing to send through, so the method returns without
        // sending even the XP packet.
        if (player.f_8906_ == null) {
            return;
        }
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                player.f_36080_, player.f_36079_, player.f_36078_));
        // One packet per active effect; with no effects only the XP packet goes out.
        for (MobEffectInstance effect : player.m_21220_()) {
            player.f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(player.m_19879_(), effect));
        }
    }
}
