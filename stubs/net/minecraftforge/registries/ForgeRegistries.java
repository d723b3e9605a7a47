// Stand-in for Forge's ForgeRegistries (Forge can't be had here): only what this mod calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The registries of the game objects. */
public final class ForgeRegistries {
    public static final ForgeRegistry<Block> BLOCKS =
            new ForgeRegistry<>(new ResourceLocation("block"), new ResourceLocation("air"));
    public static final ForgeRegistry<Item> ITEMS =
            new ForgeRegistry<>(new ResourceLocation("item"), new ResourceLocation("air"));
    public static final ForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            new ForgeRegistry<>(new ResourceLocation("block_entity_type"), null);

    private static volatile boolean vanilla;

    private ForgeRegistries() {
    }

    /** Makes sure the vanilla blocks and items are registered before anything is looked up. */
    static void vanilla() {
        if (vanilla) return;
        vanilla = true;
        try {
            Class.forName("net.minecraft.world.level.block.Blocks", true, ForgeRegistries.class.getClassLoader());
            Class.forName("net.minecraft.world.item.Items", true, ForgeRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
