// Stand-in for Minecraft's MobEffect (the game can't be had here): only what this mod calls.
package net.minecraft.world.effect;

/** A kind of effect. */
public class MobEffect {
    private final String id;
    private final int numericId;

    MobEffect(String id, int numericId) {
        this.id = id;
        this.numericId = numericId;
    }

    /** getId(effect): the number saved in an effect's tag */
    public static int m_19459_(MobEffect effect) {
        return effect.numericId;
    }

    /** byId */
    public static MobEffect m_19453_(int id) {
        return MobEffects.byId(id);
    }

    /** Stand-in: the registry id. */
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
