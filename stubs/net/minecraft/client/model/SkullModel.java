// Stand-in for Minecraft's SkullModel (the game can't be had here): only what this mod calls.
package net.minecraft.client.model;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

/** The model of a head block: one head box, turned as the block says. */
public class SkullModel {
    private final ModelPart root;
    private final ModelPart head;

    public SkullModel(ModelPart root) {
        this.root = root;
        this.head = root.child("head");
    }

    /**
     * Stand-in: the player head's parts (what createHumanoidHeadLayer bakes to): an 8-pixel
     * head cube with the hat layer a quarter pixel outside it.
     */
    public static ModelPart humanoidHead() {
        ModelPart hat = new ModelPart(List.of(ModelPart.Cube.box(-4, -8, -4, 8, 8, 8, 0.25F)), Map.of());
        ModelPart head = new ModelPart(List.of(ModelPart.Cube.box(-4, -8, -4, 8, 8, 8, 0)), Map.of("hat", hat));
        return new ModelPart(List.of(), Map.of("head", head));
    }

    /** setupAnim: turns the head; yRot and xRot are in degrees, the mouth has no part here */
    public void m_6251_(float mouthAnimation, float yRot, float xRot) {
        head.turn((float) Math.toRadians(xRot), (float) Math.toRadians(yRot), 0.0F);
    }

    /** renderToBuffer */
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        root.render(pose, out, light, overlay, red, green, blue, alpha);
    }
}
