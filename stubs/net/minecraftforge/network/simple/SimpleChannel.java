// Stand-in for Forge's SimpleChannel (Forge can't be had here): only what this mod calls.
package net.minecraftforge.network.simple;

import net.minecraft.resources.ResourceLocation;

/** A registered network channel (this mod sends no messages on it). */
public class SimpleChannel {
    private final ResourceLocation name;

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }
}
