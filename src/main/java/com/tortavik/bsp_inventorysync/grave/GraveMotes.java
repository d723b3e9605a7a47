package com.tortavik.bsp_inventorysync.grave;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Gold and green dust motes that drift up off a grave, spawned on the client only
 * while the local viewer is within range.
 */
public final class GraveMotes {
	public static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.8235294f, 0.22745098f), 0.75f);
	public static final DustParticleOptions GREEN = new DustParticleOptions(new Vector3f(0.22352941f, 1.0f, 0.078431375f), 0.75f);
	/** How near the viewer must be, in blocks. */
	public static final double RANGE = 16.0;
	/** Average motes per second at twenty ticks a second. */
	public static final float PER_SECOND = 3f;
	/** Where the viewer stands in a level, or {@code null} when there is none. */
	private static volatile Function<Level, Vec3> viewer = level -> null;

	private GraveMotes() {
	}

	/** Supplies the viewer position without this class naming client-only code. */
	public static void setViewer(Function<Level, Vec3> where) {
		viewer = where;
	}

	/** One mote: where it starts and its motion. */
	public record Mote(DustParticleOptions dust, double x, double y, double z, double dx, double dy, double dz) {
	}

	/** Client side only: spawns at most one mote per tick. */
	public static void tick(Level level, BlockPos pos, BlockState state, GraveBlockEntity grave) {
		// Only the client spawns particles, so the server returns here.
		if (!level.f_46443_) return;
		Mote mote = next(level.f_46441_, pos, state.m_60808_(level, pos), viewer.apply(level));
		if (mote != null) level.m_7106_(mote.dust(), mote.x(), mote.y(), mote.z(), mote.dx(), mote.dy(), mote.dz());
	}

	/**
	 * Picks a mote for this tick, or {@code null}. Nothing is spawned without a viewer in
	 * range; otherwise a random roll decides, and up to sixteen spots are tried for one
	 * that lies outside the block's shape.
	 */
	@Nullable
	public static Mote next(RandomSource random, BlockPos pos, VoxelShape shape, @Nullable Vec3 watcher) {
		// Squared distances are compared: 16 blocks becomes 256, measured to the block's centre.
		if (watcher == null || watcher.m_82557_(Vec3.m_82512_(pos)) > RANGE * RANGE) return null;
		// 3 / 20 gives a 0.15 chance per tick, about three motes a second.
		if (random.m_188501_() >= PER_SECOND / 20f) return null;
		DustParticleOptions dust = random.m_188499_() ? GOLD : GREEN;
		List<AABB> solid = shape.m_83299_();
		for (int tries = 0; tries < 16; tries++) {
			// x and z fall 2 to 14 pixels in. y runs from 0 up to the cap top at 19 pixels, above
			// the block itself.
			double x = (2.0 + random.m_188500_() * 12.0) / 16.0;
			double z = (2.0 + random.m_188500_() * 12.0) / 16.0;
			double y = random.m_188500_() * GraveShape.TOP / 16.0;
			// Spots inside the shape are skipped. After 16 misses nothing spawns this tick.
			if (solid.stream().noneMatch(box -> box.m_82390_(new Vec3(x, y, z)))) {
				return new Mote(dust, pos.m_123341_() + x, pos.m_123342_() + y, pos.m_123343_() + z, 0, 1, 0);
			}
		}
		return null;
	}
}
