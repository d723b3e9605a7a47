// Stand-in for BSP-Core's PlayerResetLedger (BSP-Core can't be had here): only what this mod calls.
package com.tortavik.bsp_core.admin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** The player resets made on this server, the latest one per player, kept with the world. */
public final class PlayerResetLedger extends SavedData {
    private static final String NAME = "bsp_core_player_resets";

    private final Map<UUID, PlayerResetRow> latest = new HashMap<>();

    public static PlayerResetLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerResetLedger::load, PlayerResetLedger::new, NAME);
    }

    private static PlayerResetLedger load(CompoundTag tag) {
        PlayerResetLedger ledger = new PlayerResetLedger();
        for (String key : tag.m_128431_()) {
            CompoundTag row = tag.m_128469_(key);
            UUID id = UUID.fromString(key);
            ledger.latest.put(id, new PlayerResetRow(id, row.m_128461_("Name"), row.m_128454_("ResetMs")));
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        latest.forEach((id, row) -> {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Name", row.name());
            t.m_128356_("ResetMs", row.resetMs());
            tag.m_128365_(id.toString(), t);
        });
        return tag;
    }

    /** The player's latest reset, or null when they were never reset. */
    @Nullable
    public PlayerResetRow latest(UUID player) {
        return latest.get(player);
    }

    /** Stand-in: records a reset. */
    public void add(PlayerResetRow row) {
        latest.put(row.player(), row);
        m_77762_();
    }
}
