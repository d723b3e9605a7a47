// Stand-in for Dank Storage (the mod can't be had here): constructed by the stand-in server when started with
// --mods dankstorage. It registers the dank of tier three, dankstorage:dank_3.
package tfar.dankstorage;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import tfar.dankstorage.item.CDankItem;

@Mod("dankstorage")
public final class DankStorage {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "dankstorage");

    static {
        ITEMS.register("dank_3", CDankItem::new);
    }

    public DankStorage() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
