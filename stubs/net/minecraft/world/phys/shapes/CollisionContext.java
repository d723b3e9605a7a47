// Stand-in for Minecraft's CollisionContext (the game can't be had here): only what this mod calls.
package net.minecraft.world.phys.shapes;

/** Who asks for a shape. */
public interface CollisionContext {
    /** empty */
    static CollisionContext m_82749_() {
        return new CollisionContext() { };
    }
}
