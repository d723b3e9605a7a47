// Stand-in for Minecraft's HitResult (the game can't be had here): only what this mod calls.
package net.minecraft.world.phys;

/** Where a look or a click landed. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    /** getLocation */
    public Vec3 m_82450_() {
        return location;
    }

    /** getType */
    public abstract Type m_6662_();

    /** What was hit. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
