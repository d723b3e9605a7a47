// Stand-in for Minecraft's InteractionHand (the game can't be had here): only what this mod calls.
package net.minecraft.world;

/** A hand. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
