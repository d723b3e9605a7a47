// Stand-in for Minecraft's OverlayTexture (the game can't be had here): only what this mod calls.
package net.minecraft.client.renderer.texture;

/** The overlay that tints hurt or flashing entities, picked by packed u and v. */
public final class OverlayTexture {
    /** NO_OVERLAY: u 0 in the low half, v 10 in the high half, the plain cell */
    public static final int f_118083_ = 0 | 10 << 16;

    private OverlayTexture() {
    }
}
