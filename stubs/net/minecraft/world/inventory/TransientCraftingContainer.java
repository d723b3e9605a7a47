// Stand-in for Minecraft's TransientCraftingContainer (the game can't be had here): only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** A crafting grid that lives in a menu. */
public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final int width;
    private final int height;

    public TransientCraftingContainer(int width, int height) {
        super(width * height);
        this.width = width;
        this.height = height;
    }

    @Override
    public int m_39347_() {
        return width;
    }

    @Override
    public int m_39346_() {
        return height;
    }
}
