package com.tortavik.bsp_inventorysync.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * One piece of player data that travels with the player.
 *
 * <p>Register implementations with {@code InventorySyncApi.registerModule}. Save writes the
 * module's part into {@code out}; load applies a previously saved part to the live player.
 */
public interface DataModule {

    /** Stable id, the key in the snapshot's modules compound. */
    String id();

    /**
     * out is this module's own compound, stored under id() in the snapshot.
     */
    void save(ServerPlayer player, CompoundTag out);

    /**
     * in holds what save wrote under this module's id.
     */
    void load(ServerPlayer player, CompoundTag in);
}
