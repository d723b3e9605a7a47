// Stand-in for Region Guard's main class (Region Guard can't be had here): constructed by the stand-in server when
// started with --mods bsp_region_guard. It offers the world border this mod reads, and a command to set it.
package com.tortavik.bsp_region_guard;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.api.RegionService;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** {@code /regionguard border <centerX> <centerZ> <size>}: sets the border of the world the command runs in. */
@Mod("bsp_region_guard")
@Mod.EventBusSubscriber(modid = "bsp_region_guard")
public final class RegionGuard {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("regionguard")
                .requires(s -> s.m_6761_(3))
                .then(Commands.m_82127_("border")
                        .then(Commands.m_82129_("centerX", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("centerZ", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("size", IntegerArgumentType.integer(1)).executes(ctx -> {
                                            var border = new RegionService.Border(
                                                    IntegerArgumentType.getInteger(ctx, "centerX"),
                                                    IntegerArgumentType.getInteger(ctx, "centerZ"),
                                                    IntegerArgumentType.getInteger(ctx, "size"));
                                            var level = ctx.getSource().m_81372_();
                                            RegionGuardApi.get().regions().setBorder(level, border);
                                            ctx.getSource().m_243053_(Component.m_237113_("The border of "
                                                    + level.m_46472_().m_135782_() + " is now " + border.size()
                                                    + " wide around " + border.centerX() + ", " + border.centerZ()));
                                            return 1;
                                        }))))));
    }
}
