// Stand-in for Minecraft's ServerGamePacketListener (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The server's handler of game packets. */
public interface ServerGamePacketListener extends PacketListener {
    /** handleContainerClick */
    void m_5914_(ServerboundContainerClickPacket packet);
}
