// Stand-in for Minecraft's ClientboundSystemChatPacket (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A system message; overlay: shown above the hotbar. Components: content, overlay. */
public record ClientboundSystemChatPacket(Component f_237849_, boolean f_240374_) implements Packet<ClientGamePacketListener> {
}
