package com.tortavik.bsp_inventorysync.storage;

import java.util.UUID;

/** A queued item give for a player. */
public record Give(long id, UUID player, byte[] item, String by, long createdAt) {}
