// Stand-in for Minecraft's BuiltInLootTables (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

/** The vanilla loot table ids. */
public final class BuiltInLootTables {
    /** EMPTY */
    public static final ResourceLocation f_78712_ = new ResourceLocation("minecraft", "empty");

    private BuiltInLootTables() {
    }
}
