// Stand-in for Minecraft's Packet (the game can't be had here): packets stay objects, nothing is encoded.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message between server and client. */
public interface Packet<T extends PacketListener> {
}
