// Stand-in for Minecraft's Block, with Forge's additions (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of block. */
public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    /** stateDefinition */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    @Nullable
    Fluid fluid;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.m_61101_();
        m_49959_(f_49792_.m_61090_());
    }

    /** createBlockStateDefinition */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    /** getId(state): a number for the state, for level events */
    public static int m_49956_(@Nullable BlockState state) {
        if (state == null) return 0;
        // Ids go out in the order states are first asked for, unlike Minecraft, which numbers
        // every state when blocks are registered and gives 0 for a state it does not know.
        synchronized (STATE_IDS) {
            int i = STATE_IDS.indexOf(state);
            if (i >= 0) return i;
            STATE_IDS.add(state);
            return STATE_IDS.size() - 1;
        }
    }

    /** stateById */
    public static BlockState m_49803_(int id) {
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_();
        }
    }

    /** getShape */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.air() || fluid != null ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    /** getCollisionShape */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.collides() ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    /** getFluidState */
    public FluidState m_5888_(BlockState state) {
        return fluid == null ? Fluids.f_76191_.m_76145_() : fluid.m_76145_();
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return properties.air() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** canBeReplaced(state, context) */
    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        return replaceable();
    }

    /** canBeReplaced(state, fluid) */
    public boolean m_5946_(BlockState state, Fluid fluid) {
        return replaceable() || !solid();
    }

    /** canSurvive */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** asItem: the item of the same name, or air */
    public Item m_5456_() {
        // The item is found by matching registry name, unlike Minecraft, which maps each block to
        // the item registered for it, so the wall torch gives air here rather than the torch.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? Items.f_41852_ : item;
    }

    /** getLootTable */
    public ResourceLocation m_60589_() {
        if (!properties.hasLootTable()) return BuiltInLootTables.f_78712_;
        ResourceLocation id = id();
        return new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_());
    }

    /** getName: the block's id as its name */
    public String getDescriptionId() {
        ResourceLocation id = id();
        return "block." + id.m_135827_() + "." + id.m_135815_();
    }

    // --- Forge's additions

    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos pos, Player player) {
        return new ItemStack(m_5456_());
    }

    /** Forge: a player breaks the block; true when it was removed. */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // This always uses flag 3 and skips the playerWillDestroy call, unlike Forge, which calls
        // playerWillDestroy first and uses flag 11 on the client side.
        return level.m_7731_(pos, fluid.m_76188_(), 3);
    }

    /** Forge: an explosion reaches the block; the default removes it. */
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return true;
    }

    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // The entity is ignored and air is refused, unlike Forge, which refuses dragon-immune
        // blocks only to the dragon, applies the wither's own rules, and otherwise allows any
        // block, air included.
        return !properties.air();
    }

    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return false;
    }

    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return properties.explosionResistance();
    }

    // --- the stand-in's own

    public boolean isAir() {
        return properties.air();
    }

    public boolean replaceable() {
        return properties.replaceable() || properties.air() || fluid != null;
    }

    /** Whether the block is solid (stops movement): not air, not a fluid, collides. */
    public boolean solid() {
        return !properties.air() && fluid == null && (properties.collides() || properties.forceSolid());
    }

    public boolean inTag(TagKey<Block> tag) {
        return ForgeRegistries.BLOCKS.tagged(tag, this);
    }

    public ResourceLocation id() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? new ResourceLocation("minecraft", "unregistered") : id;
    }

    @Override
    public String toString() {
        return "Block{" + id() + "}";
    }
}
