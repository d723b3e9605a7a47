// Stand-in for Minecraft's ClientboundContainerClosePacket (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Closes a menu's screen on the client. */
public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
}
