// Stand-in for Minecraft's ClientboundOpenScreenPacket (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** Opens a menu's screen on the client. */
public class ClientboundOpenScreenPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final MenuType<?> type;
    private final Component title;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
    }

    /** getContainerId */
    public int m_132625_() {
        return containerId;
    }

    /** getType */
    public MenuType<?> m_132628_() {
        return type;
    }

    /** getTitle */
    public Component m_132629_() {
        return title;
    }
}
