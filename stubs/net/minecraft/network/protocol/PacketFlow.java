// Stand-in for Minecraft's PacketFlow (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol;

/** Which way packets flow on a connection. */
public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND
}
