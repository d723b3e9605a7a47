// Stand-in for Minecraft's Camera (the game can't be had here): only what this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Where the client looks from, and which way. */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final Quaternionf rotation = new Quaternionf();

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** Stand-in: the camera's turn, as rotation() gives it. */
    public Quaternionf rotation() {
        return rotation;
    }

    /**
     * Stand-in: puts the camera at a position looking along yaw and pitch in degrees, as the
     * game does each frame from the viewing entity.
     */
    public void place(Vec3 position, float yRot, float xRot) {
        this.position = position;
        // The yaw turns about y (negated: Minecraft's yaw runs clockwise seen from above), then
        // the pitch about x.
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
    }
}
