// Stand-in for Forge's ServerLifecycleHooks (Forge can't be had here): only what this mod calls.
package net.minecraftforge.server;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** The running server, for code that has no other way to it. */
public final class ServerLifecycleHooks {
    @Nullable
    private static volatile MinecraftServer current;

    private ServerLifecycleHooks() {
    }

    @Nullable
    public static MinecraftServer getCurrentServer() {
        return current;
    }

    /** Stand-in: the server started or stopped (null). */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        current = server;
    }
}
