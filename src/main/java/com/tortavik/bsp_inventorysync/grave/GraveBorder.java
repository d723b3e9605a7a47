package com.tortavik.bsp_inventorysync.grave;

import com.tortavik.bsp_inventorysync.compat.RegionGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Where graves may stand: inside the world border, narrowed by the {@link RegionGuard#border region guard's border} when
 * there is one, and kept a margin away from the edge.
 */
public final class GraveBorder {

    /**
     * Blocks kept clear between a grave and the border.
     */
    private static volatile int margin = 5;
    private GraveBorder() {
    }

    /**
     * Sets the margin; negative values count as zero.
     */
    public static void setMargin(int blocks) {
        margin = Math.max(0, blocks);
    }

    public static int margin() {
        return margin;
    }

    /**
     * The square graves may stand in for a level.
     */
    public static RegionGuard.Square of(ServerLevel level) {
        WorldBorder border = level.m_6857_();
        // The square reaches half the smaller of the two values each way from the centre, then
        // every edge is clamped to plus or minus limit.
        var half = Math.min(border.m_61959_(), border.m_61961_()) / 2.0;
        var limit = border.m_61963_();
        var minX = Mth.m_14008_(border.m_6347_() - half, -limit, limit);
        var maxX = Mth.m_14008_(border.m_6347_() + half, -limit, limit);
        var minZ = Mth.m_14008_(border.m_6345_() - half, -limit, limit);
        var maxZ = Mth.m_14008_(border.m_6345_() + half, -limit, limit);
        // Intersect with the region guard's border; fall back to it when the two don't overlap
        var rg = RegionGuard.border(level);
        if (rg != null) {
            var x0 = Math.max(minX, rg.minX());
            var x1 = Math.min(maxX, rg.maxX());
            var z0 = Math.max(minZ, rg.minZ());
            var z1 = Math.min(maxZ, rg.maxZ());
            // If the two squares don't overlap, the guard's square is used whole rather than the
            // world border's.
            return x0 > x1 || z0 > z1 ? rg : new RegionGuard.Square(x0, x1, z0, z1);
        }
        return new RegionGuard.Square(minX, maxX, minZ, maxZ);
    }

    /**
     * Whether the position lies within the square, margin included.
     */
    public static boolean inside(RegionGuard.Square b, BlockPos pos) {
        // Both bounds are inclusive and already pulled in by the margin.
        return pos.m_123341_() >= low(b.minX(), b.maxX()) && pos.m_123341_() <= high(b.minX(), b.maxX())
                && pos.m_123343_() >= low(b.minZ(), b.maxZ()) && pos.m_123343_() <= high(b.minZ(), b.maxZ());
    }

    /**
     * The position moved inside the square on X and Z; the same position if it already is.
     */
    public static BlockPos clampInside(RegionGuard.Square b, BlockPos pos) {
        var x = Mth.m_14045_(pos.m_123341_(), low(b.minX(), b.maxX()), high(b.minX(), b.maxX()));
        var z = Mth.m_14045_(pos.m_123343_(), low(b.minZ(), b.maxZ()), high(b.minZ(), b.maxZ()));
        return x == pos.m_123341_() && z == pos.m_123343_() ? pos : new BlockPos(x, pos.m_123342_(), z);
    }

    private static int low(double min, double max) {
        return Mth.m_14165_(min + room(min, max));
    }

    private static int high(double min, double max) {
        // Taking the max keeps high at or above low, so clampInside always has a non-empty range.
        return Math.max(low(min, max), Mth.m_14107_(max - room(min, max)) - 1);
    }

    /**
     * The margin on an axis; on a narrow side it shrinks so the two margins don't cross.
     */
    private static double room(double min, double max) {
        // Examples with margin 5: room(-100, 100) is 5, room(0, 3) is 1 and room(0, 0) is 0. The
        // outer max stops a zero-width side from going negative.
        return Math.max(0, Math.min(margin, Math.floor((max - min - 1) / 2)));
    }
}
