// Stand-in for Minecraft's LevelChunk (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** A 16 by 16 column of the world; the stand-in's world is always in memory, so a chunk only names its place. */
public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    /** getLevel */
    public Level m_62953_() {
        return level;
    }

    @Override
    public String toString() {
        return "LevelChunk[" + x + ", " + z + "]";
    }
}
