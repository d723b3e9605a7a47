// Stand-in for Minecraft's ClientboundContainerSetSlotPacket (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu; container -1 and slot -1 set the carried stack. */
public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack item;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item.m_41777_();
    }

    /** getContainerId */
    public int m_131991_() {
        return containerId;
    }

    /** getSlot */
    public int m_131994_() {
        return slot;
    }

    /** getItem */
    public ItemStack m_131995_() {
        return item;
    }

    /** getStateId */
    public int m_182716_() {
        return stateId;
    }
}
