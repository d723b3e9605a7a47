// Stand-in for Minecraft's Fluid (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid: empty, water or lava. */
public class Fluid {
    private final String name;
    private final FluidState source;
    private Block block;

    Fluid(String name) {
        this.name = name;
        this.source = new FluidState(this);
    }

    /** defaultFluidState */
    public final FluidState m_76145_() {
        return source;
    }

    /** The block this fluid stands as (air for the empty fluid). */
    public BlockState blockState() {
        return block.m_49966_();
    }

    public void setBlock(Block block) {
        this.block = block;
    }

    @Override
    public String toString() {
        return name;
    }
}
