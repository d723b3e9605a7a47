package com.tortavik.bsp_inventorysync.grave;

import com.tortavik.bsp_inventorysync.compat.RegionGuard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;

/** Где можно поставить могилу: внутри границы, в заменяемом блоке без жидкости, над твёрдой опорой,
 *  с местом сверху и не в зарезервированных местах Энда. */
public final class GraveSpot {

    /** Sorted offset cubes, cached per clamped radius so the sort runs once per radius. */
    private static final Map<Integer, List<BlockPos>> OFFSETS = new ConcurrentHashMap<>();

    private GraveSpot() {}

    /** Годится ли {@code pos} для могилы; граница читается из {@code level}. */
    public static boolean good(ServerLevel level, BlockPos pos, Set<BlockPos> avoid) {
        return good(level, pos, avoid, GraveBorder.of(level));
    }

    /** As {@link #good(ServerLevel, BlockPos, Set)} with the border passed in, so a search reads it once. */
    static boolean good(ServerLevel level, BlockPos pos, Set<BlockPos> avoid, RegionGuard.Square border) {
        // Border first: it rejects candidates without reading any block.
        if (!GraveBorder.inside(border, pos)) return false;
        // Positions in avoid are never returned, even when they would otherwise qualify.
        if (!level.m_46739_(pos) || !level.m_46805_(pos) || avoid.contains(pos) || endReserved(level, pos)) return false;
        BlockState here = level.m_8055_(pos);
        // A replaceable block that holds fluid, such as water, is rejected.
        if (!here.m_247087_() || !here.m_60819_().m_76178_()) return false;
        BlockPos below = pos.m_7495_();
        if (!level.m_46739_(below) || !level.m_46805_(below)) return false;
        if (!headroom(level, pos)) return false;
        // The block underneath must offer a sturdy top face.
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    /** Whether the block above {@code body} leaves room: it has no collision and its outline clears
     *  {@code GraveShape.CAP_REACH}. An unloaded block above counts as room. */
    public static boolean headroom(ServerLevel level, BlockPos body) {
        BlockPos above = body.m_7494_();
        if (!level.m_46739_(above)) return true;
        var state = level.m_8055_(above);
        return state.m_60812_(level, above).m_83281_()
            && !Shapes.m_83157_(
                   state.m_60808_(level, above), GraveShape.CAP_REACH,
                   BooleanOp.f_82689_);
    }

    /** Места в Энде, где могилу ставить нельзя: площадка прибытия, центр у портала и кольцо из десяти
     *  столбов на радиусе 42. */
    public static boolean endReserved(Level level, BlockPos pos) {
        // Outside the End, no position is reserved.
        if (level.m_46472_() != Level.f_46430_) return false;
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (x >= 97 && x <= 103 && z >= -3 && z <= 3 && y >= 48 && y <= 53) return true; // площадка прибытия
        if (Math.abs(x) <= 4 && Math.abs(z) <= 4) return true;                           // центр
        // Десять столбов по кругу радиусом 42; запрещено ±7 вокруг каждого, начиная с y 60.
        for (int i = 0; i < 10; i++) {
            // The angle is -2π + iπ/5, which gives ten points 36° apart, and i = 0 gives cx = 42.
            // Flooring moves negative coordinates further from zero, not toward it.
            int cx = Mth.m_14107_(42 * Math.cos(2 * (-Math.PI + 2 * Math.PI / 20 * i)));
            int cz = Mth.m_14107_(42 * Math.sin(2 * (-Math.PI + 2 * Math.PI / 20 * i)));
            if (Math.abs(x - cx) <= 7 && Math.abs(z - cz) <= 7 && y >= 60) return true;
        }
        return false;
    }

    /** Walks down from {@code from} to the first spot resting on a block with collision or fluid. Returns
     *  {@code from} if a chunk below is not loaded or the bottom of the world is reached. */
    public static BlockPos grounded(ServerLevel level, BlockPos from) {
        BlockPos.MutableBlockPos p = from.m_122032_();
        int bottom = level.m_141937_();
        while (p.m_123342_() > bottom) {
            BlockPos below = p.m_7495_();
            if (!level.m_46805_(below)) return from;
            var belowState = level.m_8055_(below);
            // Fluid counts as ground, so the walk stops on top of water instead of sinking to the
            // bed.
            if (!belowState.m_60812_(level, below).m_83281_() || !belowState.m_60819_().m_76178_())
                return p.m_7949_();
            p.m_122184_(0, -1, 0);
        }
        return from;
    }

    /** Первый годный блок в кубе вокруг {@code centre}, ближе — раньше; порядок даёт {@link #offsets}. */
    public static Optional<BlockPos> near(ServerLevel level, BlockPos centre, int radius, Set<BlockPos> avoid) {
        var border = GraveBorder.of(level);
        // The first good position wins. Radius 2 checks at most 125 candidates.
        for (BlockPos d : offsets(radius)) {
            BlockPos p = centre.m_121955_(d);
            if (good(level, p, avoid, border)) return Optional.of(p);
        }
        return Optional.empty();
    }

    /** {@link #near} from the grounded start when it lies inside the border. Otherwise the search moves to
     *  the nearest column inside the border, loads the chunks around it and searches from its ground, then,
     *  in a dimension without a ceiling, from the column's surface. */
    public static Optional<BlockPos> nearInside(ServerLevel level, BlockPos from, int radius, Set<BlockPos> avoid) {
        var border = GraveBorder.of(level);
        // If the start chunk is not loaded, the start is used as-is without walking down.
        BlockPos floor = level.m_46805_(from) ? grounded(level, from) : from;
        if (GraveBorder.inside(border, floor)) return near(level, floor, radius, avoid);

        // The clamped column may lie outside loaded chunks, and good() rejects unloaded positions,
        // so the chunks are loaded before searching.
        BlockPos column = GraveBorder.clampInside(border, from);
        loadAround(level, column, radius);
        BlockPos rim = grounded(level, column);
        Optional<BlockPos> found = near(level, rim, radius, avoid);
        // The surface search runs only when the ground search found nothing. It is skipped when
        // the surface equals the ground start, because that search has already run.
        if (found.isEmpty() && !level.m_6042_().f_63856_()) {
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    column.m_123341_(), column.m_123343_());
            BlockPos sky = new BlockPos(column.m_123341_(), top, column.m_123343_());
            if (!sky.equals(rim)) found = near(level, sky, radius, avoid);
        }
        return found;
    }

    /** True when {@code pos} lies outside the grave border. */
    public static boolean nearBorder(ServerLevel level, BlockPos pos) {
        return !GraveBorder.inside(GraveBorder.of(level), pos);
    }

    /** Loads the chunks covering the horizontal extent of the search cube around {@code centre}. */
    private static void loadAround(ServerLevel level, BlockPos centre, int radius) {
        // This uses the same clamp as offsets, so the loaded chunks cover exactly the columns the
        // search can reach. For example, x = 5 and r = 16 give chunks (5-16)>>4 = -1 through 21>>4
        // = 1, because the shift floors negative values.
        int r = Math.max(0, Math.min(radius, 16));
        for (int cx = (centre.m_123341_() - r) >> 4; cx <= (centre.m_123341_() + r) >> 4; cx++)
            for (int cz = (centre.m_123343_() - r) >> 4; cz <= (centre.m_123343_() + r) >> 4; cz++)
                level.m_6325_(cx, cz);
    }

    /**
     * The radius is clamped to 0..16, so the cache holds at most 17 lists, the largest being 33³ =
     * 35937 offsets. A negative radius yields only (0,0,0). The list is made unmodifiable because
     * every caller shares it.
     */
    static List<BlockPos> offsets(int radius) {
        int r = Math.max(0, Math.min(radius, 16));
        // Cached per radius; building and sorting the cube is the costly part of a search.
        return OFFSETS.computeIfAbsent(r, k -> {
            List<BlockPos> out = new ArrayList<>();
            for (int dx = -k; dx <= k; dx++) for (int dy = -k; dy <= k; dy++) for (int dz = -k; dz <= k; dz++)
                out.add(new BlockPos(dx, dy, dz));
            // Nearest first; among equal distances, higher first.
            out.sort(Comparator.<BlockPos>comparingInt(o -> o.m_123341_() * o.m_123341_() + o.m_123342_() * o.m_123342_() + o.m_123343_() * o.m_123343_())
                .thenComparing(Comparator.<BlockPos>comparingInt(o -> o.m_123342_()).reversed()));
            return List.copyOf(out);
        });
    }
}
