// Stand-in for Curios' CuriosApi (Curios can't be had here): only what this mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Curios' entry point for other mods. */
public final class CuriosApi {
    /** The curios inventory capability, attached to players as curios:inventory. */
    public static final Capability<ICuriosItemHandler> INVENTORY = CapabilityManager.get(new CapabilityToken<>() { });

    private CuriosApi() {
    }

    /** The entity's curios inventory, or empty when it has none. */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return entity.getCapability(INVENTORY);
    }
}
