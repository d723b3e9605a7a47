// Stand-in for Minecraft's BlockEntityRenderer (the game can't be had here): only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws one kind of block entity each frame. */
public interface BlockEntityRenderer<T extends BlockEntity> {

    /**
     * render: the pose stands at the block's corner; light and overlay are packed as the
     * game packs them
     */
    void m_6922_(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    /** getViewDistance: blocks from the camera within which it is drawn */
    default int m_142163_() {
        return 64;
    }
}
