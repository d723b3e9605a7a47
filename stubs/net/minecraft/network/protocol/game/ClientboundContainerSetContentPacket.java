// Stand-in for Minecraft's ClientboundContainerSetContentPacket (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Every slot of a menu, and the carried stack. */
public class ClientboundContainerSetContentPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final List<ItemStack> items;
    private final ItemStack carried;

    public ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carried) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.items = items.stream().map(ItemStack::m_41777_).toList();
        this.carried = carried.m_41777_();
    }

    /** getContainerId */
    public int m_131954_() {
        return containerId;
    }

    /** getItems */
    public List<ItemStack> m_131957_() {
        return items;
    }

    /** getCarriedItem */
    public ItemStack m_182708_() {
        return carried;
    }

    /** getStateId */
    public int m_182709_() {
        return stateId;
    }
}
