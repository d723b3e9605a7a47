/*
 * Sets up deferred registers for blocks and block entity types under the mod id, adds the grave
 * block and a block entity type bound to it, and attaches both registers to the mod event bus
 * through register, which has to be called during mod setup for either entry to exist.
 */
package com.tortavik.bsp_inventorysync.grave;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the grave block and its block entity type. */
public final class GraveRegistry {
	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "bsp_inventorysync");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "bsp_inventorysync");

	public static final RegistryObject<GraveBlock> GRAVE = BLOCKS.register("grave", GraveBlock::new);
	/**
	 * The supplier runs only when the type is built, after the grave block is registered, so
	 * GRAVE.get() is safe to call there; the null argument means no data fixer type.
	 */
	public static final RegistryObject<BlockEntityType<GraveBlockEntity>> GRAVE_ENTITY = BLOCK_ENTITIES.register("grave",
			() -> BlockEntityType.Builder.m_155273_(GraveBlockEntity::new, GRAVE.get()).m_58966_(null));

	private GraveRegistry() {
	}

	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
	}
}
