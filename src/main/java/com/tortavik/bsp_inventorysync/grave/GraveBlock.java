/*
 * A block that stands as a tombstone, with a state holding its facing, kind and lean and a
 * GraveBlockEntity at its position. Its collision shape comes from GraveShape for the facing and
 * lean. On the client it hands back a ticker that runs GraveMotes.tick; on the server it returns
 * no ticker. The remaining overrides refuse player removal, explosion drops, entity destruction,
 * burning, replacement and fluids, and give no clone item, so the block stays where it was set.
 */
package com.tortavik.bsp_inventorysync.grave;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The grave itself: a lit tombstone holding a {@link GraveBlockEntity}. It only stands fast, and refuses the ways blocks
 * normally leave the world.
 */
public final class GraveBlock extends Block implements EntityBlock {

    /**
     * Horizontal facing of the tombstone.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * The purely visual {@link GraveKind kind} of tombstone.
     */
    public static final EnumProperty<GraveKind> KIND = EnumProperty.m_61587_("kind", GraveKind.class);

    /**
     * Which way the tombstone leans.
     */
    public static final EnumProperty<GraveLean> LEAN = EnumProperty.m_61587_("lean", GraveLean.class);

    /**
     * Fixed light emission.
     */
    public static final int LIGHT = 4;

    public GraveBlock() {
        // The resistance of 3,600,000 set here is the same figure getExplosionResistance returns
        // further down, and the light level is always LIGHT whatever the state.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283947_)
                .m_60918_(SoundType.f_56742_)
                // Negative hardness: cannot be mined
                .m_60913_(-1.0f, 3_600_000.0f)
                .m_222994_()
                .m_60955_()
                .m_280606_()
                .m_278166_(PushReaction.BLOCK)
                .m_60953_(state -> LIGHT)
                // Nothing spawns on a grave
                .m_60922_((state, level, pos, ent) -> false)
        );
        // Default state is north, STONE, LEFT; stateFor is how callers get any other combination.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(KIND, GraveKind.STONE)
                .m_61124_(LEAN, GraveLean.LEFT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property this block's code sets on a state must be registered here, since setting
        // a property a state does not have throws.
        builder.m_61104_(FACING, KIND, LEAN);
    }

    /**
     * The grave state with the given facing and kind, leaning left.
     */
    public BlockState stateFor(Direction facing, GraveKind kind) {
        return stateFor(facing, kind, GraveLean.LEFT);
    }

    /**
     * Facings on the vertical axis are replaced rather than rejected: for example,
     * stateFor(Direction.UP, kind, lean) yields a NORTH-facing grave, while Direction.EAST is kept
     * as is.
     */
    public BlockState stateFor(Direction facing, GraveKind kind, GraveLean lean) {
        // Only horizontal facings; anything else falls back to north.
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        return m_49966_().m_61124_(FACING, horizontal).m_61124_(KIND, kind).m_61124_(LEAN, lean);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Kind plays no part in the collision shape, so two graves with the same facing and lean
        // collide alike whatever their kind.
        return GraveShape.of(state.m_61143_(FACING), state.m_61143_(LEAN));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GraveBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // On the server side this returns null, so there is no server ticker for graves.
        return level.f_46443_ ? clientTicker(type) : null;
    }

    /**
     * The grave's client-side motes ticker.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityTicker<T> clientTicker(BlockEntityType<T> type) {
        // The cast is unchecked: it rests on the identity check against the registered grave
        // entity type, and any other type gets null.
        return type == GraveRegistry.GRAVE_ENTITY.get() ? (BlockEntityTicker<T>) (BlockEntityTicker<GraveBlockEntity>) GraveMotes::tick : null;
    }

    // --- Neutralise the vanilla "break" contract ---

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos pos, Player player) {
        // Returns the empty stack for every grave, so picking the block yields nothing.
        return ItemStack.f_41583_;  // middle-click gives nothing
    }

    /**
     * A player never removes the grave.
     */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // Returning false leaves the block in place even after a player finishes breaking it.
        return false;
    }

    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        // Explosions leave the grave in place.
    }

    /**
     * No explosion drop is ever produced, independent of the explosion or position.
     */
    @Override
    public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return false;
    }

    /**
     * Every entity is refused, so mob griefing of any kind leaves the grave standing.
     */
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    /**
     * False for every face, so fire does not treat the grave as fuel.
     */
    @Override
    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return false;
    }

    /**
     * False for every placement context, so placing another block at the grave's position never
     * replaces it.
     */
    @Override
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        return false;
    }

    /**
     * False for every fluid, so flowing fluids do not wash the grave away.
     */
    @Override
    public boolean m_5946_(BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return 3_600_000f;
    }

    /**
     * The grave stays wherever it is placed.
     */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // True for any position, whatever the blocks around it, so the grave is never removed for
        // losing its support.
        return true;
    }
}
