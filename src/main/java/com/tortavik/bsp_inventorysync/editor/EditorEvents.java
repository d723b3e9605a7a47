package com.tortavik.bsp_inventorysync.editor;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Safety rails around the editor's server-side menu. */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class EditorEvents {

    private EditorEvents() {}

    /**
     * Closes the editor without committing when its user switches to spectator mode, since
     * Minecraft ignores a spectator's clicks in inventory screens.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        // LOWEST priority runs this after other subscribers to the event. Only an open EditorMenu
        // is closed; other screens stay open on a switch to spectator.
        if (event.getNewGameMode() == GameType.SPECTATOR
                && event.getEntity() instanceof ServerPlayer admin
                && admin.f_36096_ instanceof EditorMenu) {
            admin.m_6915_(); // never committed
            admin.m_213846_(Component.m_237113_("The editor closed and nothing was changed. "
                    + EditorActions.SPECTATOR).m_130940_(ChatFormatting.RED));
        }
    }
}
