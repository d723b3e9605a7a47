// Stand-in for Minecraft's GameRenderer (the game can't be had here): only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Draws the world through the main camera. */
public class GameRenderer {
    private final Camera mainCamera;

    /** Stand-in: a game renderer looking through the given camera. */
    public GameRenderer(Camera mainCamera) {
        this.mainCamera = mainCamera;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }
}
