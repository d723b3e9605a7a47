// Stand-in for Forge's EventPriority (Forge's event bus can't be had here): only what this mod calls.
package net.minecraftforge.eventbus.api;

/** The order listeners run in: every HIGHEST listener first, every LOWEST one last. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
