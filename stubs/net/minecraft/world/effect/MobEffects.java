// Stand-in for Minecraft's MobEffects (the game can't be had here): the effects this mod and its tests name.
package net.minecraft.world.effect;

import java.util.List;

import javax.annotation.Nullable;

/** The vanilla effects used here, with their vanilla numbers. */
public final class MobEffects {
    /** MOVEMENT_SPEED */
    public static final MobEffect f_19596_ = new MobEffect("minecraft:speed", 1);
    /** NIGHT_VISION */
    public static final MobEffect f_19611_ = new MobEffect("minecraft:night_vision", 16);
    /** SLOW_FALLING */
    public static final MobEffect f_19591_ = new MobEffect("minecraft:slow_falling", 28);

    private static final List<MobEffect> ALL = List.of(f_19596_, f_19611_, f_19591_);

    private MobEffects() {
    }

    /** Stand-in: the effect of a registry id, "minecraft:speed" or "speed"; null for none. */
    @Nullable
    public static MobEffect byName(String id) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        return ALL.stream().filter(e -> e.id().equals(full)).findFirst().orElse(null);
    }

    @Nullable
    static MobEffect byId(int id) {
        return ALL.stream().filter(e -> MobEffect.m_19459_(e) == id).findFirst().orElse(null);
    }
}
