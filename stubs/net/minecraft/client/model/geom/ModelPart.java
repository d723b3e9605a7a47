// Stand-in for Minecraft's ModelPart (the game can't be had here): only what the stand-in models call.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One part of a model: its boxes, its child parts, and its turn. */
public final class ModelPart {
    /** The six faces of a box: corner indices (bit 1 x, 2 y, 4 z set means max) and the outward normal. */
    private static final int[][] FACES = {
            {0, 1, 5, 4}, {2, 6, 7, 3}, // down, up
            {0, 2, 3, 1}, {4, 5, 7, 6}, // north, south
            {0, 4, 6, 2}, {1, 3, 7, 5}, // west, east
    };
    private static final float[][] NORMALS = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0},
    };
    /** Texture u and v of a face's four corners; the stand-in has no texture atlas. */
    private static final float[][] UV = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private float xRot;
    private float yRot;
    private float zRot;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** Stand-in: the child part of that name (getChild). */
    public ModelPart child(String name) {
        ModelPart part = children.get(name);
        if (part == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return part;
    }

    /** Stand-in: sets this part's turn about x, y and z, in radians. */
    public void turn(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /**
     * Stand-in: draws each box as six four-vertex faces through the pose, turned by this
     * part's turn, then the child parts likewise (render).
     */
    public void render(PoseStack pose, VertexConsumer out, int light, int overlay,
                       float red, float green, float blue, float alpha) {
        pose.m_85836_();
        pose.m_252781_(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (Cube cube : cubes) {
            for (int f = 0; f < FACES.length; f++) {
                Vector3f normal = matrix.transformDirection(new Vector3f(NORMALS[f])).normalize();
                for (int i = 0; i < 4; i++) {
                    int corner = FACES[f][i];
                    // Model boxes are in pixels, sixteen to a block.
                    Vector3f p = matrix.transformPosition(new Vector3f(
                            ((corner & 1) != 0 ? cube.maxX() : cube.minX()) / 16.0F,
                            ((corner & 2) != 0 ? cube.maxY() : cube.minY()) / 16.0F,
                            ((corner & 4) != 0 ? cube.maxZ() : cube.minZ()) / 16.0F));
                    out.m_5954_(p.x, p.y, p.z, red, green, blue, alpha, UV[i][0], UV[i][1], overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
        }
        for (ModelPart child : children.values()) {
            child.render(pose, out, light, overlay, red, green, blue, alpha);
        }
        pose.m_85849_();
    }

    /** One box, from its low corner to its high corner, in pixels. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {

        /** Stand-in: a box at x, y, z of the given size, grown by {@code grow} on every side. */
        public static Cube box(float x, float y, float z, float width, float height, float depth, float grow) {
            return new Cube(x - grow, y - grow, z - grow, x + width + grow, y + height + grow, z + depth + grow);
        }
    }
}
