// Stand-in for Minecraft's DamageSource (the game can't be had here): only what this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/** What hurt an entity, and who caused it. */
public class DamageSource {
    private final String type;
    @Nullable
    private final Entity causing;

    public DamageSource(String type, @Nullable Entity causing) {
        this.type = type;
        this.causing = causing;
    }

    /** getEntity: who caused the damage */
    @Nullable
    public Entity m_7639_() {
        return causing;
    }

    /** getMsgId */
    public String m_19385_() {
        return type;
    }

    @Override
    public String toString() {
        return "DamageSource (" + type + ")";
    }
}
