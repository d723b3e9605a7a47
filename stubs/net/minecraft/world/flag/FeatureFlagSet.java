// Stand-in for Minecraft's FeatureFlagSet (the game can't be had here): only what this mod calls.
package net.minecraft.world.flag;

/** The experimental features a world has on; the stand-in has only the vanilla set. */
public final class FeatureFlagSet {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
