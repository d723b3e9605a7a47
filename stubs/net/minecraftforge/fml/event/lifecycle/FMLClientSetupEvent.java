// Stand-in for Forge's FMLClientSetupEvent (Forge can't be had here): only what this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/** Posted on each mod's event bus when a client sets up. */
public class FMLClientSetupEvent extends Event {
}
