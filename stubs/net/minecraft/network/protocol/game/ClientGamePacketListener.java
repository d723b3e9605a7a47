// Stand-in for Minecraft's ClientGamePacketListener (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's handler of game packets. */
public interface ClientGamePacketListener extends PacketListener {
}
