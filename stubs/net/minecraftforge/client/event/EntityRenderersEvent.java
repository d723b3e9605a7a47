// Stand-in for Forge's EntityRenderersEvent (Forge can't be had here): only what this mod calls.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

/** The client's renderer events, posted on each mod's event bus. */
public class EntityRenderersEvent extends Event {

    /** Posted once so mods register their renderers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();

        /** Registers the renderer provider for a block entity type; a later one replaces it. */
        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                       BlockEntityRendererProvider<T> provider) {
            blockEntityRenderers.put(type, provider);
        }

        /** Stand-in: the provider registered for a block entity type, or null. */
        @Nullable
        @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityRendererProvider<T> provider(BlockEntityType<T> type) {
            return (BlockEntityRendererProvider<T>) blockEntityRenderers.get(type);
        }
    }
}
