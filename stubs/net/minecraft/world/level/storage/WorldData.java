// Stand-in for Minecraft's WorldData (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;

/** A world's settings. */
public class WorldData {
    /** enabledFeatures */
    public FeatureFlagSet m_247623_() {
        return FeatureFlagSet.VANILLA;
    }
}
