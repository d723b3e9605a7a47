package com.tortavik.bsp_inventorysync.storage;

/** One snapshot row as read for pruning: its version and whether it is pinned. */
record PruneRow(long version, boolean pinned) {
}
