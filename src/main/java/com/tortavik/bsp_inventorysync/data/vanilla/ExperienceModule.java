package com.tortavik.bsp_inventorysync.data.vanilla;

import com.tortavik.bsp_inventorysync.api.DataModule;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Experience level, progress and total, plus the score. {@code totalExperience} is recorded rather
 * than recomputed from level and progress.
 */
public final class ExperienceModule implements DataModule {
    public static final String ID = "experience";
    private static final String LEVEL = "Level";
    private static final String PROGRESS = "Progress";
    private static final String TOTAL = "Total";
    private static final String SCORE = "Score";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void save(ServerPlayer player, CompoundTag out) {
        out.m_128405_(LEVEL, player.f_36078_);
        out.m_128350_(PROGRESS, player.f_36080_);
        out.m_128405_(TOTAL, player.f_36079_);
        out.m_128405_(SCORE, player.m_36344_());
    }

    @Override
    public void load(ServerPlayer player, CompoundTag in) {
        // The level goes through the player before the raw fields are set. Negative levels are
        // raised to 0.
        player.m_9174_(Math.max(0, in.m_128451_(LEVEL)));
        // Progress is kept just below 1 so it never amounts to a whole extra level.
        player.f_36080_ = Math.max(0f, Math.min(in.m_128457_(PROGRESS), 0.999f));
        // Set after the level so the total stands exactly as saved. The score is not clamped.
        player.f_36079_ = Math.max(0, in.m_128451_(TOTAL));
        player.m_36397_(in.m_128451_(SCORE));
    }
}
