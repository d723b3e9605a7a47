// Stand-in for Minecraft's PacketListener (the game can't be had here): only what this mod calls.
package net.minecraft.network;

/** Something that handles packets. */
public interface PacketListener {
}
