// Stand-in for BSP-Core's main class (BSP-Core can't be had here): constructed by the stand-in server when started
// with --mods bsp_core. It registers what this mod reaches by name, and the two admin commands that post its resets.
package com.tortavik.bsp_core;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.admin.PlayerResetLedger;
import com.tortavik.bsp_core.admin.PlayerResetRow;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.api.event.PlayerResetEvent;
import com.tortavik.bsp_core.api.event.SeasonEvent;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** BSP-Core: its Shatter Totem item, its network config, and {@code /bsp player reset} and {@code /bsp season reset}. */
@Mod("bsp_core")
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class BSPCore {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "bsp_core");

    /** bsp_core:shatter_totem */
    public static final RegistryObject<Item> SHATTER_TOTEM =
            ITEMS.register("shatter_totem", () -> new Item(new Item.Properties().m_41487_(1)));

    public BSPCore() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, BSPConfig.SPEC, BSPConfig.FILE);
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("bsp")
                .requires(s -> s.m_6761_(3))
                .then(Commands.m_82127_("player").then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_()).executes(ctx -> {
                            int n = 0;
                            for (GameProfile p : GameProfileArgument.m_94590_(ctx, "player")) {
                                resetPlayer(ctx.getSource(), p);
                                n++;
                            }
                            return n;
                        }))))
                .then(Commands.m_82127_("season").then(Commands.m_82127_("reset")
                        .executes(ctx -> resetSeason(ctx.getSource())))));
    }

    /** Records the reset in the ledger and tells the other mods, which forget what the player had before it. */
    private static void resetPlayer(CommandSourceStack source, GameProfile profile) {
        MinecraftServer server = source.m_81377_();
        long now = System.currentTimeMillis();
        PlayerResetLedger.get(server).add(new PlayerResetRow(profile.getId(), profile.getName(), now));
        MinecraftForge.EVENT_BUS.post(new PlayerResetEvent.Forgotten(server, profile.getId(), profile.getName(), now, true));
        source.m_243053_(Component.m_237113_(profile.getName() + " was reset"));
    }

    /** Ends the season with a reset: a new season starts now, and the other mods forget everything from before it. */
    private static int resetSeason(CommandSourceStack source) {
        SeasonData season = SeasonData.get(source.m_81377_());
        SeasonEvent.Ended ended = new SeasonEvent.Ended(source.m_81377_(), season.season, true, "");
        season.season++;
        season.startMs = ended.getResetMs();
        MinecraftForge.EVENT_BUS.post(ended);
        source.m_243053_(Component.m_237113_("Season " + ended.getSeason() + " ended; season " + season.season + " started"));
        return 1;
    }
}
