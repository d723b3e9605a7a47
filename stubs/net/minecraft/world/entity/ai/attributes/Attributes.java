// Stand-in for Minecraft's Attributes (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

/** The vanilla attributes used here. */
public final class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new Attribute("minecraft:generic.max_health", 20.0, 1.0, 1024.0);

    private Attributes() {
    }
}
