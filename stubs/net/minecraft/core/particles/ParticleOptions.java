// Stand-in for Minecraft's ParticleOptions (the game can't be had here): only what this mod calls.
package net.minecraft.core.particles;

/** What a particle looks like. */
public interface ParticleOptions {
}
