// Stand-in for Minecraft's RenderType (the game can't be had here): only what this mod calls.
package net.minecraft.client.renderer;

import java.util.Objects;

/** How a batch of vertices is drawn: a kind of drawing and the texture it uses. */
public class RenderType {
    private final String name;
    private final String texture;

    /** Stand-in: a render type of the given kind (e.g. "entity_translucent") over a texture. */
    public RenderType(String name, String texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Stand-in: the kind of drawing. */
    public String name() {
        return name;
    }

    /** Stand-in: the texture drawn with. */
    public String texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && texture.equals(other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
