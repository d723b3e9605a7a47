// Stand-in for Minecraft's ItemLike (the game can't be had here): only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that has an item form. */
public interface ItemLike {
    /** asItem */
    Item m_5456_();
}
