// Stand-in for Forge's ServerAboutToStartEvent (Forge can't be had here): only what this mod calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** A step of the server's life. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
