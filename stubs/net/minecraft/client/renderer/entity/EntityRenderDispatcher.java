// Stand-in for Minecraft's EntityRenderDispatcher (the game can't be had here): only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

import org.joml.Quaternionf;

/** Draws entities; here only its view of the camera is used. */
public class EntityRenderDispatcher {
    private final Camera camera;

    /** Stand-in: a dispatcher for what the given camera sees. */
    public EntityRenderDispatcher(Camera camera) {
        this.camera = camera;
    }

    /** cameraOrientation: the camera's turn, which makes name tags face the viewer */
    public Quaternionf m_253208_() {
        return new Quaternionf(camera.rotation());
    }
}
