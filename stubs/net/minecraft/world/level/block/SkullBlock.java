// Stand-in for Minecraft's SkullBlock (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.block;

/** Heads; only the kinds of head are used. */
public final class SkullBlock {
    private SkullBlock() {
    }

    /** A kind of head. */
    public interface Type {
    }

    /** The vanilla kinds of head. */
    public enum Types implements Type {
        SKELETON, WITHER_SKELETON, PLAYER, ZOMBIE, CREEPER, PIGLIN, DRAGON
    }
}
