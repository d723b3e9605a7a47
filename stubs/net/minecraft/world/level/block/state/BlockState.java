// Stand-in for Minecraft's BlockState (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with values for its properties; equal when block and values are equal. */
public class BlockState {
    private final Block block;
    private final Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block b) {
        return block == b;
    }

    /** is(TagKey) */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.inTag(tag);
    }

    /** isAir */
    public boolean m_60795_() {
        return block.isAir();
    }

    /** getValues */
    public Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    /** hasProperty */
    public boolean m_61138_(net.minecraft.world.level.block.state.properties.Property<?> p) {
        return values.containsKey(p);
    }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(net.minecraft.world.level.block.state.properties.Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(net.minecraft.world.level.block.state.properties.Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (!p.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
        // A new state object is built on each call, unlike Minecraft, which hands back one of its
        // shared cached states, so states here must be compared with equals, not ==.
        Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(p, value);
        return new BlockState(block, next);
    }

    /** getShape(level, pos) */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return block.m_5940_(this, level, pos, CollisionContext.m_82749_());
    }

    /** getCollisionShape(level, pos) */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return block.m_5888_(this);
    }

    /** canBeReplaced(): air, fluids and the like */
    public boolean m_247087_() {
        return block.replaceable();
    }

    /** canBeReplaced(Fluid) */
    public boolean m_60722_(Fluid fluid) {
        return block.m_5946_(this, fluid);
    }

    /** blocksMotion */
    public boolean m_280296_() {
        return block.solid();
    }

    /** isFaceSturdy(level, pos, direction): a solid block whose collision shape covers that whole face */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction direction) {
        return block.solid() && coversFace(m_60812_(level, pos).m_83299_(), direction);
    }

    /**
     * Whether the boxes that reach a face of the block cover the whole of it: the box edges cut the face into pieces,
     * and the middle of each piece must lie in one of those boxes.
     */
    private static boolean coversFace(List<AABB> boxes, Direction face) {
        Direction.Axis axis = face.m_122434_();
        boolean positive = face.m_122429_() + face.m_122430_() + face.m_122431_() > 0;
        List<double[]> rects = new ArrayList<>();
        TreeSet<Double> us = new TreeSet<>(List.of(0.0, 1.0));
        TreeSet<Double> vs = new TreeSet<>(List.of(0.0, 1.0));
        for (AABB b : boxes) {
            if (positive ? axis.m_6150_(b.maxX, b.maxY, b.maxZ) < 1 : axis.m_6150_(b.minX, b.minY, b.minZ) > 0) continue;
            double[] r = axis == Direction.Axis.X ? new double[] {b.minY, b.maxY, b.minZ, b.maxZ}
                    : axis == Direction.Axis.Y ? new double[] {b.minX, b.maxX, b.minZ, b.maxZ}
                    : new double[] {b.minX, b.maxX, b.minY, b.maxY};
            rects.add(r);
            for (int i = 0; i < 2; i++) {
                us.add(Math.max(0, Math.min(1, r[i])));
                vs.add(Math.max(0, Math.min(1, r[2 + i])));
            }
        }
        List<Double> u = List.copyOf(us);
        List<Double> v = List.copyOf(vs);
        for (int i = 0; i + 1 < u.size(); i++) {
            for (int j = 0; j + 1 < v.size(); j++) {
                double mu = (u.get(i) + u.get(i + 1)) / 2;
                double mv = (v.get(j) + v.get(j + 1)) / 2;
                if (rects.stream().noneMatch(r -> r[0] <= mu && mu <= r[1] && r[2] <= mv && mv <= r[3])) return false;
            }
        }
        return true;
    }

    /** getLightEmission */
    public int m_60791_() {
        return block.properties().lightEmission().applyAsInt(this);
    }

    /** getDestroySpeed */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime();
    }

    /** getPistonPushReaction */
    public PushReaction m_60811_() {
        return block.properties().pushReaction();
    }

    /** getTicker: the block entity ticker of an entity block, or null */
    @javax.annotation.Nullable
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> m_155944_(
            net.minecraft.world.level.Level level, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return block instanceof net.minecraft.world.level.block.EntityBlock eb ? eb.m_142354_(level, this, type) : null;
    }

    // --- Forge's additions

    public boolean onDestroyedByPlayer(net.minecraft.world.level.Level level, BlockPos pos,
                                       net.minecraft.world.entity.player.Player player, boolean willHarvest, FluidState fluid) {
        return block.onDestroyedByPlayer(this, level, pos, player, willHarvest, fluid);
    }

    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
        return block.isFlammable(this, level, pos, face);
    }

    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return m_60791_();
    }

    @Override
    public boolean equals(Object o) {
        // States are equal by block and values because they are not shared; in Minecraft, equal
        // states are the same object.
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        String props = values.entrySet().stream().map(e -> e.getKey().m_61708_() + "=" + e.getValue())
                .collect(Collectors.joining(","));
        return "Block{" + block.id() + "}" + (props.isEmpty() ? "" : "[" + props + "]");
    }
}
