// Stand-in for Minecraft's Level (the game can't be had here): a flat world kept in memory, only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A world: a flat ground of stone below y 64 (and a stone ceiling from y 128 where the dimension has one), with the
 * blocks set since, their block entities, and the entities in it.
 */
public abstract class Level implements LevelAccessor {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    /** The top of the flat ground: blocks below this y are stone. */
    public static final int GROUND = 64;
    /** Where the ceiling starts, in a dimension with one. */
    public static final int CEILING = 128;

    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder border = new WorldBorder();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    protected boolean changed;

    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.f_46443_ = clientSide;
    }

    /** getServer */
    @Nullable
    public abstract MinecraftServer m_7654_();

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public DimensionType m_6042_() {
        return dimensionType;
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return border;
    }

    /** getGameRules */
    public GameRules m_46469_() {
        MinecraftServer server = m_7654_();
        return server == null ? new GameRules() : server.m_129900_();
    }

    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269111_() {
        return new net.minecraft.world.damagesource.DamageSources();
    }

    /** getGameTime */
    public abstract long m_46467_();

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public int m_141937_() {
        return dimensionType.minY();
    }

    @Override
    public int m_151558_() {
        return dimensionType.minY() + dimensionType.height();
    }

    /** isInWorldBounds */
    public boolean m_46739_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_()
                && Math.abs(pos.m_123341_()) < 30_000_000 && Math.abs(pos.m_123343_()) < 30_000_000;
    }

    /** isLoaded: the whole world is in memory */
    @Override
    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** getChunkAt */
    public LevelChunk m_46865_(BlockPos pos) {
        return new LevelChunk(this, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** getChunk(x, z) */
    public LevelChunk m_6325_(int x, int z) {
        return new LevelChunk(this, x, z);
    }

    /** The block of the untouched ground at a place. */
    protected BlockState generated(BlockPos pos) {
        int y = pos.m_123342_();
        if (y < m_141937_() || y >= m_151558_()) return Blocks.f_50016_.m_49966_();
        if (y < GROUND || dimensionType.f_63856_() && y >= CEILING) return Blocks.f_50069_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    public synchronized BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : generated(pos);
    }

    @Override
    @Nullable
    public synchronized BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** setBlock: replaces the state; a new entity block gets its block entity, a removed one loses it */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_46739_(pos)) return false;
        BlockPos at = pos.m_7949_();
        synchronized (this) {
            BlockState old = m_8055_(at);
            if (old.equals(state)) return false;
            if (state.equals(generated(at))) blocks.remove(at);
            else blocks.put(at, state);
            BlockEntity be = blockEntities.get(at);
            if (be != null && (old.m_60734_() != state.m_60734_() || !(state.m_60734_() instanceof EntityBlock))) {
                be.m_7651_();
                blockEntities.remove(at);
                be = null;
            }
            if (be != null) {
                be.m_155250_(state);
            } else if (state.m_60734_() instanceof EntityBlock eb) {
                BlockEntity made = eb.m_142194_(at, state);
                if (made != null) {
                    made.m_142339_(this);
                    blockEntities.put(at, made);
                }
            }
            changed = true;
        }
        return true;
    }

    /** removeBlock: air, or the fluid that was there */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    /** Puts a block entity that was read back (the stand-in's world load). */
    protected synchronized void putBlockEntity(BlockEntity be) {
        be.m_142339_(this);
        blockEntities.put(be.m_58899_(), be);
    }

    /** Stand-in: a block entity changed, so the world is saved at the next save. */
    public void blockEntityChanged(BlockEntity be) {
        changed = true;
    }

    /** sendBlockUpdated: tells the players nearby; the stand-in has no clients to redraw */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    /** levelEvent: sounds and particles for players; nothing to show here */
    public void m_46796_(int type, BlockPos pos, int data) {
    }

    /** addParticle: drawn only on a client */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public synchronized int m_6924_(Heightmap.Types type, int x, int z) {
        int top = dimensionType.f_63856_() ? CEILING - 1 : m_151558_() - 1;
        for (int y = top; y >= m_141937_(); y--) {
            BlockState s = m_8055_(new BlockPos(x, y, z));
            if (s.m_280296_() || !s.m_60819_().m_76178_()) return y + 1;
        }
        return m_141937_();
    }

    /** holderLookup(registry key): finds entries in Forge's registries */
    @SuppressWarnings("unchecked")
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) {
        if (key == (Object) Registries.f_256747_) {
            return id -> (Optional<T>) Optional.ofNullable(ForgeRegistries.BLOCKS.getValue(id));
        }
        if (key == (Object) Registries.f_256913_) {
            return id -> (Optional<T>) Optional.ofNullable(ForgeRegistries.ITEMS.getValue(id));
        }
        throw new IllegalArgumentException("no lookup for " + key);
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Stand-in: the entity leaves this level (removed, or moved to another). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.m_213877_() && box.m_82390_(e.m_20182_())) out.add(type.cast(e));
        }
        return out;
    }

    /** getEntities(except, box, filter) */
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.m_213877_() && box.m_82390_(e.m_20182_()) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /** Stand-in: every entity in this level. */
    public List<Entity> allEntities() {
        return List.copyOf(entities);
    }

    /** clip: walks the ray in small steps and stops at the first block shape it enters */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from;
        Vec3 to = context.to;
        double length = Math.sqrt(from.m_82557_(to));
        int steps = Math.max(1, (int) Math.ceil(length / 0.01));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = new Vec3(from.f_82479_ + (to.f_82479_ - from.f_82479_) * t, from.f_82480_ + (to.f_82480_ - from.f_82480_) * t,
                    from.f_82481_ + (to.f_82481_ - from.f_82481_) * t);
            BlockPos at = BlockPos.m_274446_(p);
            BlockState s = m_8055_(at);
            VoxelShape shape = context.block == ClipContext.Block.COLLIDER ? s.m_60812_(this, at) : s.m_60808_(this, at);
            Vec3 local = p.m_82520_(-at.m_123341_(), -at.m_123342_(), -at.m_123343_());
            if (shape.m_83299_().stream().anyMatch(b -> b.m_82390_(local))) {
                return new BlockHitResult(p, net.minecraft.core.Direction.UP, at, false);
            }
        }
        return BlockHitResult.m_82426_(to, net.minecraft.core.Direction.UP, BlockPos.m_274446_(to));
    }

    /** Every block entity of this level. */
    public synchronized List<BlockEntity> allBlockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** The block id of a state, as written in saves. */
    protected static ResourceLocation idOf(Block b) {
        return ForgeRegistries.BLOCKS.getKey(b);
    }
}
