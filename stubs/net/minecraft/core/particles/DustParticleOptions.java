// Stand-in for Minecraft's DustParticleOptions (the game can't be had here): only what this mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** A coloured dust particle. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    /** getColor */
    public Vector3f m_252837_() {
        return color;
    }

    /** getScale */
    public float m_175813_() {
        return scale;
    }
}
