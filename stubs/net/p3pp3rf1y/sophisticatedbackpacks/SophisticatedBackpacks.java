// Stand-in for Sophisticated Backpacks (the mod can't be had here): constructed by the stand-in server when started
// with --mods sophisticatedbackpacks. It registers the backpack and offers each backpack stack's wrapper.
package net.p3pp3rf1y.sophisticatedbackpacks;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;

/** Sophisticated Backpacks: sophisticatedbackpacks:backpack, whose stacks offer their wrapper as a capability. */
@Mod("sophisticatedbackpacks")
@Mod.EventBusSubscriber(modid = "sophisticatedbackpacks")
public final class SophisticatedBackpacks {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "sophisticatedbackpacks");
    static final RegistryObject<BackpackItem> BACKPACK = ITEMS.register("backpack", BackpackItem::new);

    public SophisticatedBackpacks() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    @SubscribeEvent
    public static void onAttach(AttachCapabilitiesEvent<?> event) {
        if (event.getObject() instanceof ItemStack stack && stack.m_41720_() instanceof BackpackItem) {
            event.addCapability(new ResourceLocation("sophisticatedbackpacks", "backpack"), new BackpackWrapper(stack));
        }
    }
}
