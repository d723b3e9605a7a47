// Stand-in for Forge's MinecraftForge (Forge can't be had here): only what this mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game's event bus: game events are posted here. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
