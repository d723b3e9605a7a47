// Stand-in for Minecraft's PoseStack (the game can't be had here): only what this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transforms: each push copies the top, each change applies to the top. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    /** Starts with one pose, the identity. */
    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f()));
    }

    /** translate */
    public void m_85837_(double x, double y, double z) {
        m_85850_().pose.translate((float) x, (float) y, (float) z);
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        m_85850_().pose.scale(x, y, z);
    }

    /** mulPose: rotates the top pose by a quaternion */
    public void m_252781_(Quaternionf rotation) {
        m_85850_().pose.rotate(rotation);
    }

    /** pushPose */
    public void m_85836_() {
        poses.addLast(new Pose(new Matrix4f(m_85850_().pose)));
    }

    /** popPose */
    public void m_85849_() {
        poses.removeLast();
    }

    /** last: the top pose */
    public Pose m_85850_() {
        return poses.getLast();
    }

    /** One entry of the stack. */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        /** pose: the position matrix */
        public Matrix4f m_252922_() {
            return pose;
        }
    }
}
