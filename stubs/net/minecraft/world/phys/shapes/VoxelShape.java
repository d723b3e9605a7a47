// Stand-in for Minecraft's VoxelShape (the game can't be had here): a shape as a plain list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A block's shape, in block units (0 to 1, a cap may reach over). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** optimize: boxes stay as they are */
    public VoxelShape m_83296_() {
        return this;
    }

    /** toAabbs */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** max(Axis): 0 when empty, as Minecraft gives */
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis.m_6150_(b.maxX, b.maxY, b.maxZ));
        return boxes.isEmpty() ? 0 : max;
    }

    /** min(Axis) */
    public double m_83288_(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) min = Math.min(min, axis.m_6150_(b.minX, b.minY, b.minZ));
        return boxes.isEmpty() ? 0 : min;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
