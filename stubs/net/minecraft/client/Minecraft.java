// Stand-in for Minecraft's Minecraft, the client (the game can't be had here): only what this mod calls.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

/** The one client: its player, camera and options. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** player: the local player, null before joining a world */
    @Nullable
    public LocalPlayer f_91074_;
    /** gameRenderer */
    public final GameRenderer f_91063_;
    /** options */
    public final Options f_91066_ = new Options();
    private final EntityRenderDispatcher entityRenderDispatcher;

    private Minecraft() {
        // The entity renderers turn things to the same camera the game renderer looks through.
        Camera camera = new Camera();
        this.f_91063_ = new GameRenderer(camera);
        this.entityRenderDispatcher = new EntityRenderDispatcher(camera);
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }
}
