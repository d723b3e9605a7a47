// Stand-in for Minecraft's Vec2 (the game can't be had here): only what this mod calls.
package net.minecraft.world.phys;

/** A rotation pair (x, y). */
public class Vec2 {
    /** ZERO */
    public static final Vec2 f_82462_ = new Vec2(0, 0);

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
