// Stand-in for Minecraft's ModelLayers (the game can't be had here): only what this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** The game's model layers. */
public final class ModelLayers {
    /** PLAYER_HEAD */
    public static final ModelLayerLocation f_171163_ =
            new ModelLayerLocation(new ResourceLocation("minecraft", "player_head"), "main");

    private ModelLayers() {
    }
}
