// Stand-in for Minecraft's ModelLayerLocation (the game can't be had here): only what this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Names one layer of an entity's model, e.g. minecraft:player_head#main. */
public record ModelLayerLocation(ResourceLocation model, String layer) {

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
