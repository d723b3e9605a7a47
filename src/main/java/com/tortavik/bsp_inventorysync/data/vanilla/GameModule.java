/*
 * Saves the player's game mode as an integer id and the abilities as a nested compound; load
 * applies each part separately, so a tag without one leaves that part of the player unchanged.
 */
package com.tortavik.bsp_inventorysync.data.vanilla;

import com.tortavik.bsp_inventorysync.api.DataModule;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Game mode and abilities.
 */
public final class GameModule implements DataModule {
    public static final String ID = "game";
    private static final String GAME_MODE = "GameMode";
    private static final String ABILITIES = "Abilities";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void save(ServerPlayer player, CompoundTag out) {
        out.m_128405_(GAME_MODE, player.f_8941_.m_9290_().m_46392_());
        CompoundTag abilities = new CompoundTag();
        player.m_150110_().m_35945_(abilities);
        out.m_128365_(ABILITIES, abilities);
    }

    @Override
    public void load(ServerPlayer player, CompoundTag in) {
        // Each part is applied only when present.
        if (in.m_128425_(GAME_MODE, 3)) {
            // The int check (NBT type 3) guards this lookup, which maps the id written in save
            // back to a game mode.
            player.m_143403_(GameType.m_46393_(in.m_128451_(GAME_MODE)));
        }

        if (in.m_128425_(ABILITIES, 10)) {
            player.m_150110_().m_35950_(in.m_128469_(ABILITIES));
            // Runs only after the abilities are replaced, so it acts on the loaded values.
            player.m_6885_();
        }
    }
}
