package com.tortavik.bsp_inventorysync;

import com.tortavik.bsp_inventorysync.gametest.ForgeDataTests;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The stand-in server with one more mod, as a test's own main: the mod hangs two counters (the in-game suite's test
 * capability) on every player as {@code bsp_test:counter} and {@code bsp_test:local}, kept in the player's ForgeCaps.
 */
public final class CounterMod {
    private CounterMod() {
    }

    public static void main(String[] args) throws Exception {
        MinecraftForge.EVENT_BUS.register(new CounterMod());
        standin.StandInServer.main(args);
    }

    @SubscribeEvent
    public void attach(AttachCapabilitiesEvent<?> event) {
        if (event.getObject() instanceof Player) {
            event.addCapability(new ResourceLocation("bsp_test", "counter"), new ForgeDataTests.Counter());
            event.addCapability(new ResourceLocation("bsp_test", "local"), new ForgeDataTests.Counter());
        }
    }
}
