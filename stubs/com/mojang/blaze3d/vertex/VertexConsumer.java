// Stand-in for Minecraft's VertexConsumer (the game can't be had here): only what the stand-in renderers call.
package com.mojang.blaze3d.vertex;

/** Takes the vertices of what is drawn. */
@FunctionalInterface
public interface VertexConsumer {

    /**
     * vertex: one whole vertex, its position already moved by the pose, with colour, texture
     * u and v, packed overlay and light, and normal.
     */
    void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
                 int overlay, int light, float normalX, float normalY, float normalZ);
}
