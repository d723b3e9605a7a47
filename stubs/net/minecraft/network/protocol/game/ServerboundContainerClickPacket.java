// Stand-in for Minecraft's ServerboundContainerClickPacket (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

/** A click in a menu, with what the client predicted. */
public class ServerboundContainerClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slotNum;
    private final int buttonNum;
    private final ClickType clickType;
    private final ItemStack carriedItem;
    private final Int2ObjectMap<ItemStack> changedSlots;

    public ServerboundContainerClickPacket(int containerId, int stateId, int slotNum, int buttonNum, ClickType clickType,
                                           ItemStack carriedItem, Int2ObjectMap<ItemStack> changedSlots) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slotNum = slotNum;
        this.buttonNum = buttonNum;
        this.clickType = clickType;
        // Stored as passed, so later changes to the caller's stack or map show through, unlike the
        // game, which keeps a copy of the stack and an unmodifiable view of the map.
        this.carriedItem = carriedItem;
        this.changedSlots = changedSlots;
    }

    /** getContainerId */
    public int m_134344_() {
        return containerId;
    }

    /** getSlotNum */
    public int m_134349_() {
        return slotNum;
    }

    /** getButtonNum */
    public int m_134350_() {
        return buttonNum;
    }

    /** getClickType */
    public ClickType m_134352_() {
        return clickType;
    }

    /** getStateId */
    public int m_182739_() {
        return stateId;
    }

    /** getCarriedItem */
    public ItemStack m_134351_() {
        return carriedItem;
    }

    /** getChangedSlots */
    public Int2ObjectMap<ItemStack> m_179580_() {
        return changedSlots;
    }
}
