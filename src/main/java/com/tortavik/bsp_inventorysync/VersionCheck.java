package com.tortavik.bsp_inventorysync;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Both ends must run the exact same release: a SimpleChannel with the mod version as protocol version.
 * A server only accepts clients with the same version; a client accepts a server with the same version or
 * one without the channel. The channel carries no messages.
 */
public final class VersionCheck {
    private static SimpleChannel channel;
    private static String version = "";

    private VersionCheck() { }

    public static void register(String modVersion) {
        version = modVersion;
        channel = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation(BSPInventorySync.MODID, "main"))
                .networkProtocolVersion(() -> modVersion)
                .clientAcceptedVersions(NetworkRegistry.acceptMissingOr(modVersion::equals))
                .serverAcceptedVersions(modVersion::equals)
                .simpleChannel();
    }

    /** Client side: are we allowed to accept this server? (A server without the channel is accepted.) */
    public static boolean clientAccepts(String serverVersion) {
        return NetworkRegistry.acceptMissingOr(version::equals).test(serverVersion);
    }

    /** Server side: is this client running the same version? */
    public static boolean serverAccepts(String clientVersion) {
        return version.equals(clientVersion);
    }

    public static String version() {
        return version;
    }
}
