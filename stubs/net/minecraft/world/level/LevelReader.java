// Stand-in for Minecraft's LevelReader (the game can't be had here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

/** A world that can be read. */
public interface LevelReader extends BlockGetter {
    /** getHeight(type, x, z): the y just above the highest block that counts */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** dimensionType */
    DimensionType m_6042_();

    /** isClientSide */
    boolean m_5776_();

    /** hasChunkAt / isLoaded */
    boolean m_46805_(BlockPos pos);
}
