package com.tortavik.bsp_inventorysync.grave;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The grave's collision shape in pixel boxes: a base, a standing stone, a cap on
 * top, and a tilted head stone whose lean comes from {@link GraveLean}. Boxes are
 * given facing north and turned for the other facings.
 */
public final class GraveShape {
	/**
	 * Each box is {minX, minY, minZ, maxX, maxY, maxZ} in pixels, facing north.
	 */
	static final double[] BASE = {0, 0, 8, 16, 2, 16};
	static final double[] STONE = {1, 2, 10, 15, 16, 14};
	/**
	 * The cap reaches 3 pixels into the block above.
	 */
	static final double[] CAP = {3, 16, 10, 13, 19, 14};
	/** Top of the cap, in pixels. */
	public static final double TOP = CAP[4];

	/** Side length of the head stone, in pixels. */
	public static final double HEAD_SIZE = 8;
	/** Centre of the head stone's footprint, in pixels. */
	public static final double HEAD_X = 8;
	public static final double HEAD_Z = 4.5;
	/** How far the head stone's lower edge sits below the ground before it is clipped. */
	public static final double HEAD_SINK = 2;

	/** The combined shape for each lean and facing. */
	private static final Map<GraveLean, Map<Direction, VoxelShape>> SHAPES = new EnumMap<>(GraveLean.class);
	static {
		for (GraveLean lean : GraveLean.values()) {
			Map<Direction, VoxelShape> byFacing = new EnumMap<>(Direction.class);
			double[] head = head(lean);
			for (Direction facing : Direction.Plane.HORIZONTAL) {
				byFacing.put(facing, Shapes.m_83124_(turned(BASE, facing), turned(STONE, facing), turned(CAP, facing), turned(head, facing)));
			}
			SHAPES.put(lean, byFacing);
		}
	}

	/** The part of the cap that reaches into the block above, moved down one block, for every facing. */
	public static final VoxelShape CAP_REACH;
	static {
		VoxelShape reach = Shapes.m_83040_();
		// The cap's part above 16, moved down: {3, 0, 10, 13, 3, 14}. It is joined over all
		// facings, so it covers any orientation.
		double[] low = {CAP[0], 0, CAP[2], CAP[3], CAP[4] - 16, CAP[5]};
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			reach = Shapes.m_83110_(reach, turned(low, facing));
		}
		CAP_REACH = reach.m_83296_();
	}

	private GraveShape() {
	}

	/** Copies of the base, stone and cap boxes. */
	public static List<double[]> boxes() {
		return List.of(BASE.clone(), STONE.clone(), CAP.clone());
	}

	public static VoxelShape of(Direction facing, GraveLean lean) {
		Map<Direction, VoxelShape> byFacing = SHAPES.get(lean);
		// Vertical facings fall back to north.
		return byFacing.getOrDefault(facing, byFacing.get(Direction.NORTH));
	}

	/**
	 * The pixel box around the head stone: a square sunk {@link #HEAD_SINK} below the
	 * ground, rotated by the lean, and clipped at ground level.
	 */
	public static double[] head(GraveLean lean) {
		double radians = Math.toRadians(lean.degrees());
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		double half = HEAD_SIZE / 2;
		// Rotate the square's corners, then bound the part of each edge at or above y 0.
		double[][] corners = {{-half, -HEAD_SINK}, {half, -HEAD_SINK}, {half, HEAD_SIZE - HEAD_SINK}, {-half, HEAD_SIZE - HEAD_SINK}};
		double[][] turned = new double[4][];
		for (int i = 0; i < 4; i++) {
			turned[i] = new double[] {corners[i][0] * cos - corners[i][1] * sin, corners[i][0] * sin + corners[i][1] * cos};
		}
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		// maxY starts at 0, so the box never reaches below ground.
		double maxY = 0;
		for (int i = 0; i < 4; i++) {
			double[] p = turned[i];
			double[] q = turned[(i + 1) % 4];
			if (p[1] >= 0) {
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				maxY = Math.max(maxY, p[1]);
			}
			// Where an edge crosses y 0, the crossing point bounds x at the clip line.
			if (p[1] < 0 != q[1] < 0) {
				double x = p[0] + (q[0] - p[0]) * (-p[1] / (q[1] - p[1]));
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
			}
		}
		// Only x and y are tilted; z stays 4.5 ± 4, so 0.5 to 8.5. For RIGHT at 18° this comes to
		// about x 2.3–12.2, y 0–6.9.
		return new double[] {HEAD_X + minX, 0, HEAD_Z - half, HEAD_X + maxX, maxY, HEAD_Z + half};
	}

	/**
	 * Only x and z turn. Min and max re-sort the turned corners, since turning can swap them.
	 */
	static VoxelShape turned(double[] box, Direction facing) {
		double[] from = turn(box[0], box[2], facing);
		double[] to = turn(box[3], box[5], facing);
		return Shapes.m_83048_(
				Math.min(from[0], to[0]) / 16, box[1] / 16, Math.min(from[1], to[1]) / 16,
				Math.max(from[0], to[0]) / 16, box[4] / 16, Math.max(from[1], to[1]) / 16);
	}

	/** North-faced coordinates put into where this grave faces. */
	public static double[] turn(double x, double z, Direction facing) {
		return switch (facing) {
			// For example, the north point x 1, z 10 turns east to x 6, z 1.
			case EAST -> new double[] {16 - z, x};
			case SOUTH -> new double[] {16 - x, 16 - z};
			case WEST -> new double[] {z, 16 - x};
			default -> new double[] {x, z};
		};
	}
}
