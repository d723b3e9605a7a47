// Stand-in for Minecraft's BooleanOp (the game can't be had here): only what this mod calls.
package net.minecraft.world.phys.shapes;

/** How two shapes are joined. */
public enum BooleanOp {
    AND, OR;

    /** AND: only where both shapes are */
    public static final BooleanOp f_82689_ = AND;
}
