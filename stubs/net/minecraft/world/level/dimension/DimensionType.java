// Stand-in for Minecraft's DimensionType (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.dimension;

/** How a dimension is built: here only whether it has a ceiling and its height range. */
public record DimensionType(boolean f_63856_, int minY, int height) {
    /** hasCeiling */
    @Override
    public boolean f_63856_() {
        return f_63856_;
    }
}
