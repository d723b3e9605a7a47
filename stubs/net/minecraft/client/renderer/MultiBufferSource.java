// Stand-in for Minecraft's MultiBufferSource (the game can't be had here): only what this mod calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;
import org.joml.Vector4f;

/** Hands out one vertex buffer per render type. */
public interface MultiBufferSource {

    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** Stand-in: a buffer source that keeps every vertex drawn into it, in order. */
    final class Recording implements MultiBufferSource {
        private final List<Vertex> vertices = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return (x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ) ->
                    vertices.add(new Vertex(type, new Vector3f(x, y, z), new Vector4f(red, green, blue, alpha),
                            u, v, overlay, light, new Vector3f(normalX, normalY, normalZ)));
        }

        /** The vertices drawn so far, oldest first. */
        public List<Vertex> vertices() {
            return Collections.unmodifiableList(vertices);
        }

        /** One vertex and the render type it was drawn with. */
        public record Vertex(RenderType type, Vector3f position, Vector4f colour, float u, float v,
                             int overlay, int light, Vector3f normal) {
        }
    }
}
