// Stand-in for Minecraft's RenderShape (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.block;

/** How a block is drawn. */
public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
