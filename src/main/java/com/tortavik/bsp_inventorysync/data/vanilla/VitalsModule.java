package com.tortavik.bsp_inventorysync.data.vanilla;

import com.tortavik.bsp_inventorysync.api.DataModule;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Health, absorption, hunger, air and status effects.
 */
public final class VitalsModule implements DataModule {
    public static final String ID = "vitals";
    private static final String HEALTH = "Health";
    private static final String ABSORPTION = "Absorption";
    private static final String AIR = "Air";
    private static final String FOOD = "Food";
    private static final String EFFECTS = "Effects";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void save(ServerPlayer player, CompoundTag out) {
        out.m_128350_(HEALTH, player.m_21223_());
        out.m_128350_(ABSORPTION, player.m_6103_());
        out.m_128405_(AIR, player.m_20146_());

        CompoundTag food = new CompoundTag();
        player.m_36324_().m_38719_(food);
        out.m_128365_(FOOD, food);

        ListTag effects = new ListTag();
        for (MobEffectInstance effect : player.m_21220_()) {
            // Each effect becomes one compound in the list.
            effects.add(effect.m_19555_(new CompoundTag()));
        }
        out.m_128365_(EFFECTS, effects);
    }

    /**
     * The health stored in a saved vitals tag, or {@code -1} if the tag is missing or carries none.
     */
    public static float savedHealth(@Nullable CompoundTag module) {
        // -1 means "no health" to callers. It is also returned for a null tag.
        return module != null && module.m_128425_(HEALTH, 5) ? module.m_128457_(HEALTH) : -1f;
    }

    @Override
    public void load(ServerPlayer player, CompoundTag in) {
        if (in.m_128425_(FOOD, 10)) {
            player.m_36324_().m_38715_(in.m_128469_(FOOD));
        }

        // The saved effects replace the current ones rather than adding to them.
        player.m_21219_();
        for (Tag t : in.m_128437_(EFFECTS, 10)) {
            MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) t);
            // Entries that decode to null are skipped.
            if (effect != null) {
                player.m_7292_(effect);
            }
        }

        // Health is set after the effects, so the max it clamps against is read with the loaded
        // effects in place. Absent health is left unchanged. A saved 40 with max 20 becomes 20,
        // and 0 becomes 1.
        if (in.m_128425_(HEALTH, 5)) {
            float health = in.m_128457_(HEALTH);
            // At least half a heart, at most the current max health
            player.m_21153_(Math.max(1f, Math.min(health, player.m_21233_())));
        }

        // Always applied, with negative values raised to 0.
        player.m_7911_(Math.max(0f, in.m_128457_(ABSORPTION)));
        if (in.m_128425_(AIR, 3)) {
            player.m_20301_(in.m_128451_(AIR));
        }
    }
}
