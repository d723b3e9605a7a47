// Stand-in for Minecraft's ClickType (the game can't be had here): only what this mod calls.
package net.minecraft.world.inventory;

/** The kinds of click in a menu. */
public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
