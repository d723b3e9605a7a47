// Stand-in for Curios (the mod can't be had here): constructed by the stand-in server when started with
// --mods curios. It gives every player a curios inventory, and has Curios' own /curios replace to fill its slots.
package top.theillusivec4.curios;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.CuriosInventory;

/** Curios: the curios:inventory capability on players, and {@code /curios replace <slot> <index> <player> with <item>}. */
@Mod("curios")
@Mod.EventBusSubscriber(modid = "curios")
public final class Curios {
    @SubscribeEvent
    public static void onAttach(AttachCapabilitiesEvent<?> event) {
        if (event.getObject() instanceof Player) {
            event.addCapability(new ResourceLocation("curios", "inventory"), new CuriosInventory());
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Only the replace subcommand is registered in this stub, while the /curios command of
        // Curios also has others, such as set, add, remove and clear.
        event.getDispatcher().register(Commands.m_82127_("curios")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("replace")
                        .then(Commands.m_82129_("slot", StringArgumentType.word())
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                                .then(Commands.m_82127_("with")
                                                        .then(Commands.m_82129_("item", ItemArgument.m_235279_(event.getBuildContext()))
                                                                .executes(ctx -> replace(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "slot"),
                                                                        IntegerArgumentType.getInteger(ctx, "index"),
                                                                        GameProfileArgument.m_94590_(ctx, "player").iterator().next(),
                                                                        ItemArgument.m_120963_(ctx, "item").m_120980_(1, false))))))))));
    }

    /** Puts the item into the index-th slot of the slot type, in place of what was there. */
    private static int replace(CommandSourceStack source, String slot, int index, GameProfile profile, ItemStack item) {
        ServerPlayer player = source.m_81377_().m_6846_().m_11259_(profile.getId());
        ICurioStacksHandler handler = player == null ? null : CuriosApi.getCuriosInventory(player).resolve()
                .map(h -> h.getCurios().get(slot)).orElse(null);
        if (handler == null || index >= handler.getStacks().getSlots()) {
            source.m_81352_(Component.m_237113_("No " + slot + " slot " + index + " on " + profile.getName()));
            return 0;
        }
        handler.getStacks().setStackInSlot(index, item);
        source.m_243053_(Component.m_237113_("Replaced " + slot + " slot " + index + " of " + profile.getName()
                + " with " + item.m_41786_().getString()));
        return 1;
    }
}
