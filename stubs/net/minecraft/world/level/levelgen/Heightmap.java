// Stand-in for Minecraft's Heightmap (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.levelgen;

/** Heightmaps: only their kinds. */
public final class Heightmap {
    private Heightmap() {
    }

    /** The kinds of heightmap. */
    public enum Types {
        WORLD_SURFACE, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
