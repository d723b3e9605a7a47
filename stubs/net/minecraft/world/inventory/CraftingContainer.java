// Stand-in for Minecraft's CraftingContainer (the game can't be had here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

/** A crafting grid. */
public interface CraftingContainer extends Container {
    /** getWidth */
    int m_39347_();

    /** getHeight */
    int m_39346_();
}
