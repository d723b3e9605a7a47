// Stand-in for Minecraft's FluidState (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

/** The fluid at a place. */
public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** getType */
    public Fluid m_76152_() {
        return fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** is(Fluid) */
    public boolean m_192917_(Fluid f) {
        return fluid == f;
    }

    /** createLegacyBlock: the block this fluid leaves behind */
    public BlockState m_76188_() {
        return fluid.blockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
