// Stand-in for Minecraft's BlockTags (the game can't be had here): only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** The vanilla block tags used here; their members come from the tag files in data/. */
public final class BlockTags {
    /** DRAGON_IMMUNE */
    public static final TagKey<Block> f_13069_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("dragon_immune"));
    /** WITHER_IMMUNE */
    public static final TagKey<Block> f_13070_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("wither_immune"));
    /** FEATURES_CANNOT_REPLACE */
    public static final TagKey<Block> f_144287_ = TagKey.m_203882_(Registries.f_256747_,
            new ResourceLocation("features_cannot_replace"));

    private BlockTags() {
    }
}
