/*
 * Renders each grave block entity: the owner's player head when the block is a GraveBlock, then
 * two camera-facing text lines from GraveText. The text is drawn only when a local player exists,
 * the owner name is not empty and the camera is within 32 blocks. The name line is white, and the
 * status line is gold when the viewer may open the grave, else grey.
 */
package com.tortavik.bsp_inventorysync.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_inventorysync.grave.GraveBlock;
import com.tortavik.bsp_inventorysync.grave.GraveBlockEntity;
import com.tortavik.bsp_inventorysync.grave.GraveLean;
import com.tortavik.bsp_inventorysync.grave.GraveShape;
import com.tortavik.bsp_inventorysync.grave.GraveText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.SkullModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws each grave's owner head, and, when the camera is close enough, the
 * owner's name and the grave's status above it.
 */
public final class GraveRenderer implements BlockEntityRenderer<GraveBlockEntity> {

    private static final int WHITE = 0xFFFFFF;
    private static final int GOLD = 0xFFD23A;
    private static final int GREY = 0xAAAAAA;
    /** Just above the grave's top face. */
    static final double TEXT_Y = GraveShape.TOP / 16.0 + 0.51;
    /** Blocks from the camera within which the text is drawn. */
    private static final double TEXT_DISTANCE = 32;

    /**
     * The font and the skull model are taken from the renderer context once, at construction.
     */
    private final Font font;
    private final SkullModel head;

    public GraveRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.m_173586_();
        this.head = new SkullModel(context.m_173582_(ModelLayers.f_171163_));
    }

    /**
     * The head is drawn before the early returns, so it still shows when the text is skipped for
     * distance or a missing name.
     */
    @Override
    public void m_6922_(GraveBlockEntity grave, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        BlockState state = grave.m_58900_();
        if (state.m_60734_() instanceof GraveBlock) {
            renderHead(grave, state.m_61143_(GraveBlock.FACING), state.m_61143_(GraveBlock.LEAN), pose, buffers, light);
        }
        if (mc.f_91074_ == null || grave.ownerName().isEmpty()) {
            return;
        }
        // Squared distances avoid a square root: camera to block centre against 32 × 32 = 1024.
        if (mc.f_91063_.m_109153_().m_90583_().m_82557_(Vec3.m_82512_(grave.m_58899_())) > TEXT_DISTANCE * TEXT_DISTANCE) {
            return;
        }
        // The viewer's UUID and the server-adjusted time let GraveText choose the status and
        // whether the grave may be opened.
        GraveText.Lines lines = GraveText.lines(mc.f_91074_.m_20148_(), grave.owner(), grave.ownerName(),
                grave.publicAt(), grave.serverNow(System.currentTimeMillis()));
        pose.m_85836_();
        pose.m_85837_(0.5, TEXT_Y, 0.5);
        pose.m_252781_(mc.m_91290_().m_253208_());
        // Scaling by 0.025 with X and Y negated makes glyphs read left to right and upward after
        // the camera-facing rotation.
        pose.m_85841_(-0.025F, -0.025F, 0.025F);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The background opacity setting times 255 is shifted into the alpha byte, e.g. 0.25 gives
        // 63, so 0x3F000000, black at quarter opacity.
        int background = (int) (mc.f_91066_.m_92141_(0.25F) * 255) << 24;
        // The name sits 10 font units above the status, which is 0.25 blocks after scaling.
        draw(lines.name(), -10, WHITE, matrix, buffers, background);
        draw(lines.status(), 0, lines.mayOpen() ? GOLD : GREY, matrix, buffers, background);
        pose.m_85849_();
    }

    private void renderHead(GraveBlockEntity grave, Direction facing, GraveLean lean, PoseStack pose,
                            MultiBufferSource buffers, int light) {
        // The render type uses the grave's stored head profile to choose the player-head texture.
        RenderType type = SkullBlockRenderer.m_112523_(SkullBlock.Types.PLAYER, grave.headProfile());
        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        // Turn the head to the grave's facing, then tilt it by the grave's lean.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - facing.m_122435_()));
        // This moves the head 3.5/16 of a block along the rotated Z axis, so the head sits
        // off-centre toward the grave's facing before the lean is applied.
        pose.m_85837_(0.0, 0.0, -0.21875);
        pose.m_252781_(Axis.f_252403_.m_252977_(lean.degrees()));
        pose.m_85837_(0.0, -0.125, 0.0);
        // The flip of X and Y matches the skull model's upside-down model space, as the negated
        // scale does for the text.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        // Zero yaw and pitch keep the model aligned with the pose set above.
        head.m_6251_(0.0F, 0.0F, 0.0F);
        head.m_7695_(pose, buffers.m_6299_(type), light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
    }

    private void draw(String text, int y, int colour, Matrix4f matrix, MultiBufferSource buffers, int background) {
        // Half the width is subtracted to centre the text, e.g. a width of 40 gives x = -20.
        float x = -font.m_92895_(text) / 2.0F;
        font.m_271703_(text, x, y, colour, false, matrix, buffers, Font.DisplayMode.NORMAL, background, 15728880);
    }

    /**
     * The renderer is culled beyond 64 blocks, twice the text distance.
     */
    @Override
    public int m_142163_() {
        return 64;
    }
}
