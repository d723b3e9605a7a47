// Stand-in for Minecraft's Blocks (the game can't be had here): the vanilla blocks this mod and its tests name.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla blocks. */
public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().m_280574_().m_60910_()));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60913_(1.5f, 6f)));
    /** WATER */
    public static final Block f_49990_ = register("water", fluid(Fluids.f_76193_));
    /** LAVA */
    public static final Block f_49991_ = register("lava", fluid(Fluids.f_76195_));
    /** OBSIDIAN */
    public static final Block f_50080_ = register("obsidian", new Block(Properties.m_284310_().m_60913_(50f, 1200f)));
    /** WALL_TORCH */
    public static final Block f_50082_ = register("wall_torch", new Facing(Properties.m_284310_().m_60910_().m_60953_(s -> 14)));
    /** NETHERRACK */
    public static final Block f_50134_ = register("netherrack", new Block(Properties.m_284310_().m_60913_(0.4f, 0.4f)));
    /** STONE_SLAB: the bottom half */
    public static final Block f_50404_ = register("stone_slab", new Shaped(Properties.m_284310_().m_60913_(2f, 6f),
            Shapes.m_83048_(0, 0, 0, 1, 0.5, 1)));
    /** SCAFFOLDING: its top board and four legs */
    public static final Block f_50616_ = register("scaffolding", new Shaped(Properties.m_284310_().m_60955_(),
            Shapes.m_83124_(Shapes.m_83048_(0, 0.875, 0, 1, 1, 1), Shapes.m_83048_(0, 0, 0, 0.125, 1, 0.125),
                    Shapes.m_83048_(0.875, 0, 0, 1, 1, 0.125), Shapes.m_83048_(0, 0, 0.875, 0.125, 1, 1),
                    Shapes.m_83048_(0.875, 0, 0.875, 1, 1, 1))));
    /** BARRIER: unbreakable */
    public static final Block f_50375_ = register("barrier", new Block(Properties.m_284310_().m_60913_(-1f, 3600000.8f)));
    /** LODESTONE */
    public static final Block f_50729_ = register("lodestone", new Block(Properties.m_284310_().m_60913_(3.5f, 3.5f)));
    /** POWDER_SNOW: entities sink into it */
    public static final Block f_152499_ = register("powder_snow", new Block(Properties.m_284310_().m_60910_()));

    static {
        Fluids.f_76191_.setBlock(f_50016_);
        Fluids.f_76193_.setBlock(f_49990_);
        Fluids.f_76195_.setBlock(f_49991_);
    }

    private Blocks() {
    }

    private static <T extends Block> T register(String name, T block) {
        return ForgeRegistries.BLOCKS.register(new ResourceLocation(name), block);
    }

    private static Block fluid(Fluid fluid) {
        // Lava made here emits no light, unlike Minecraft, where lava gives light level 15.
        Block b = new Block(Properties.m_284310_().m_60910_().m_280170_().m_60913_(100f, 100f));
        b.fluid = fluid;
        return b;
    }

    /** A block with a fixed shape. */
    static final class Shaped extends Block {
        private final VoxelShape shape;

        Shaped(Properties properties, VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }
    }

    /** A block that faces a horizontal direction. */
    static final class Facing extends Block {
        Facing(Properties properties) {
            super(properties);
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(HorizontalDirectionalBlock.f_54117_);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The box is the same centred box for every facing, unlike Minecraft, where the wall
            // torch's shape sits against the wall behind it.
            return Shapes.m_83048_(0.35, 0.2, 0.35, 0.65, 0.8, 0.65);
        }
    }
}
