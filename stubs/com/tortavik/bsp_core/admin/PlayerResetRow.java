// Stand-in for BSP-Core's PlayerResetRow (BSP-Core can't be had here): only what this mod calls.
package com.tortavik.bsp_core.admin;

import java.util.UUID;

/** One player reset on record: who, and when (ms since the epoch). */
public record PlayerResetRow(UUID player, String name, long resetMs) {
}
