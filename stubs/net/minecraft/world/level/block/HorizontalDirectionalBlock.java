// Stand-in for Minecraft's HorizontalDirectionalBlock (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A block that faces one of the four horizontal directions. */
public abstract class HorizontalDirectionalBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54117_ = DirectionProperty.m_156003_("facing", Direction.Plane.HORIZONTAL);

    protected HorizontalDirectionalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
