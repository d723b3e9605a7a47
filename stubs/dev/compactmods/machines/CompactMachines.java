// Stand-in for Compact Machines (the mod can't be had here): constructed by the stand-in server when started with
// --mods compactmachines. This mod knows Compact Machines only by its machine item ids and the room_pos tag; the
// stand-in registers the six machines (blocks and their items) and gives a machine bound to a new room.
package dev.compactmods.machines;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The machines compactmachines:machine_tiny ... machine_maximum, each a block and an item that places it; and
 * {@code /cm give <player> <size>}, which makes a new room and gives a machine bound to it (in the mod, a room is
 * made by entering a placed machine; the machine broken afterwards is the item with room_pos).
 */
@Mod("compactmachines")
@Mod.EventBusSubscriber(modid = "compactmachines")
public final class CompactMachines {
    static final List<String> SIZES = List.of("tiny", "small", "normal", "large", "giant", "maximum");

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "compactmachines");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "compactmachines");

    static {
        for (String size : SIZES) {
            RegistryObject<Block> block = BLOCKS.register("machine_" + size,
                    () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(8f, 20f)));
            ITEMS.register("machine_" + size, () -> new BlockItem(block.get(), new Item.Properties()));
        }
    }

    public CompactMachines() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("cm")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("size", StringArgumentType.word()).executes(ctx -> {
                                    String size = StringArgumentType.getString(ctx, "size");
                                    if (!SIZES.contains(size)) {
                                        ctx.getSource().m_81352_(Component.m_237113_("No machine size " + size));
                                        return 0;
                                    }
                                    MinecraftServer server = ctx.getSource().m_81377_();
                                    int n = 0;
                                    for (GameProfile p : GameProfileArgument.m_94590_(ctx, "player")) {
                                        ServerPlayer player = server.m_6846_().m_11259_(p.getId());
                                        if (player == null) continue;
                                        int room = Rooms.get(server).next();
                                        ItemStack machine = new ItemStack(ForgeRegistries.ITEMS.getValue(
                                                new ResourceLocation("compactmachines", "machine_" + size)));
                                        machine.m_41784_().m_128385_("room_pos", new int[] {room, 0});
                                        player.m_150109_().m_150079_(machine);
                                        ctx.getSource().m_243053_(Component.m_237113_("Gave " + p.getName()
                                                + " a " + size + " machine bound to room " + room + ",0"));
                                        n++;
                                    }
                                    return n;
                                })))));
    }

    /** The rooms made on this server: the next room's index, kept with the world. */
    static final class Rooms extends SavedData {
        private int made;

        static Rooms get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(tag -> {
                Rooms r = new Rooms();
                r.made = tag.m_128451_("Made");
                return r;
            }, Rooms::new, "compactmachines_rooms");
        }

        int next() {
            m_77762_();
            return ++made;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("Made", made);
            return tag;
        }
    }
}
