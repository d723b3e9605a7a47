// Stand-in for Forge's @Mod (Forge can't be had here): only what this mod calls.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

/** Marks a mod's main class; value is the mod id. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /**
     * Marks a class whose public static {@code @SubscribeEvent} methods are registered on the bus
     * named by bus(), on the sides named by value(); see standin.Subscribers.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

        String modid() default "";

        Bus bus() default Bus.FORGE;

        /** FORGE: MinecraftForge.EVENT_BUS (game events); MOD: the mod's own event bus (loading events). */
        enum Bus {
            FORGE,
            MOD
        }
    }
}
