// Stand-in for Minecraft's BlockEntityRendererProvider (the game can't be had here): only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.SkullModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes a block entity renderer once the client's models and font are loaded. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {

    /** create */
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What a renderer may take when it is made. */
    class Context {
        private final Font font;

        /** Stand-in: a context with the client's font. */
        public Context(Font font) {
            this.font = font;
        }

        /** getFont */
        public Font m_173586_() {
            return font;
        }

        /** bakeLayer: a fresh model part tree for a model layer */
        public ModelPart m_173582_(ModelLayerLocation layer) {
            if (layer.equals(ModelLayers.f_171163_)) {
                return SkullModel.humanoidHead();
            }
            throw new IllegalArgumentException("No model for layer " + layer);
        }
    }
}
