// Stand-in for Region Guard's RegionService (Region Guard can't be had here): only what this mod calls.
package com.tortavik.bsp_region_guard.api;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Region Guard's regions; here only each world's border, kept with that world. */
public final class RegionService {
    private static final String NAME = "bsp_region_guard_border";

    RegionService() {
    }

    /** A square border: its centre and the length of its side, in whole blocks. */
    public record Border(int centerX, int centerZ, int size) {
    }

    /** The world's border, or null where none is set. */
    @Nullable
    public Border border(ServerLevel level) {
        return saved(level).border;
    }

    /** Stand-in: sets the world's border. */
    public void setBorder(ServerLevel level, Border border) {
        Saved s = saved(level);
        s.border = border;
        s.m_77762_();
    }

    private static Saved saved(ServerLevel level) {
        return level.m_8895_().m_164861_(Saved::load, Saved::new, NAME);
    }

    private static final class Saved extends SavedData {
        @Nullable
        private Border border;

        static Saved load(CompoundTag tag) {
            Saved s = new Saved();
            if (tag.m_128441_("Size")) {
                s.border = new Border(tag.m_128451_("CenterX"), tag.m_128451_("CenterZ"), tag.m_128451_("Size"));
            }
            return s;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            if (border != null) {
                tag.m_128405_("CenterX", border.centerX());
                tag.m_128405_("CenterZ", border.centerZ());
                tag.m_128405_("Size", border.size());
            }
            return tag;
        }
    }
}
