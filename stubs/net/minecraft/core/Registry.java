// Stand-in for Minecraft's Registry (the game can't be had here): only what this mod calls.
package net.minecraft.core;

/** A registry of game objects; the stand-in's registries are Forge's (ForgeRegistries). */
public interface Registry<T> {
}
