// Part of the stand-in for Forge's mod loading (Forge can't be had here): registers event subscribers.
package standin;

import java.util.Arrays;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/** Does for one class what Forge does for every class marked {@link Mod.EventBusSubscriber}. */
public final class Subscribers {

    private Subscribers() {
    }

    /**
     * Registers the class's public static {@code @SubscribeEvent} methods on MinecraftForge.EVENT_BUS
     * (bus FORGE) or on the event bus of the mod named by modid (bus MOD), if the annotation's sides
     * include side.
     *
     * @return whether the class was registered (false: not for this side)
     * @throws IllegalArgumentException if the class is not marked, or names a mod not in ModList
     */
    public static boolean register(Class<?> cls, Dist side) {
        Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
        if (sub == null) {
            throw new IllegalArgumentException(cls.getName() + " is not marked @Mod.EventBusSubscriber");
        }
        if (!Arrays.asList(sub.value()).contains(side)) {
            return false;
        }
        if (sub.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
            MinecraftForge.EVENT_BUS.register(cls);
        } else {
            ModList.get().getModContainerById(sub.modid())
                    .orElseThrow(() -> new IllegalArgumentException(cls.getName() + " names mod '" + sub.modid()
                            + "', which is not in ModList"))
                    .getEventBus().register(cls);
        }
        return true;
    }
}
