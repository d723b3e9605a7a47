// Stand-in for Minecraft's ClientboundSetCarriedItemPacket (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The selected hotbar slot. */
public record ClientboundSetCarriedItemPacket(int slot) implements Packet<ClientGamePacketListener> {
}
