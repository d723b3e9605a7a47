package com.tortavik.bsp_inventorysync.api;

import java.util.UUID;

/** A grave, for listing. */
public record GraveInfo(
        UUID id,
        /** The short code of the grave. */
        String shortId,
        /** The server id it was captured on. */
        String serverId,
        String dimension,
        int x, int y, int z,
        boolean placed,
        boolean archived,
        long diedAt,
        long touchedAt,
        int stacks,
        int xp,
        boolean recoverable,
        boolean returnable) {
}
