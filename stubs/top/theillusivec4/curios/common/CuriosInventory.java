// Stand-in for Curios' player inventory capability (Curios can't be had here): the slot types and their stacks,
// saved with the player under curios:inventory.
package top.theillusivec4.curios.common;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** A player's curios: the slot types this stand-in gives everyone, "ring" (2 slots, with cosmetics) and "necklace". */
public final class CuriosInventory implements ICuriosItemHandler, ICapabilitySerializable<CompoundTag> {
    private final Map<String, StacksHandler> curios = new LinkedHashMap<>();
    private final LazyOptional<ICuriosItemHandler> self = LazyOptional.of(() -> this);

    /**
     * Every player gets the same two fixed slot types in this stub, unlike Curios, where a
     * player's slot types and slot counts come from the slots that data packs and other mods
     * register.
     */
    public CuriosInventory() {
        curios.put("ring", new StacksHandler(2, true));
        curios.put("necklace", new StacksHandler(1, false));
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Map.copyOf(curios);
    }

    @Override
    public Tag writeTag() {
        ListTag list = new ListTag();
        curios.forEach((id, h) -> {
            CompoundTag handler = new CompoundTag();
            handler.m_128365_("Stacks", h.stacks.serializeNBT());
            handler.m_128365_("Cosmetics", h.cosmetics.serializeNBT());
            handler.m_128379_("HasCosmetic", h.hasCosmetic);
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Identifier", id);
            entry.m_128365_("StacksHandler", handler);
            list.add(entry);
        });
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Curios", list);
        return tag;
    }

    @Override
    public void readTag(Tag tag) {
        if (!(tag instanceof CompoundTag c)) return;
        for (Tag t : c.m_128437_("Curios", 10)) {
            CompoundTag entry = (CompoundTag) t;
            StacksHandler h = curios.get(entry.m_128461_("Identifier"));
            if (h == null) continue;
            CompoundTag handler = entry.m_128469_("StacksHandler");
            h.stacks.deserializeNBT(handler.m_128469_("Stacks"));
            h.cosmetics.deserializeNBT(handler.m_128469_("Cosmetics"));
        }
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == CuriosApi.INVENTORY ? self.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return (CompoundTag) writeTag();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        readTag(nbt);
    }

    private static final class StacksHandler implements ICurioStacksHandler {
        private final ItemStackHandler stacks;
        private final ItemStackHandler cosmetics;
        private final boolean hasCosmetic;

        StacksHandler(int size, boolean hasCosmetic) {
            this.stacks = new ItemStackHandler(size);
            this.cosmetics = new ItemStackHandler(hasCosmetic ? size : 0);
            this.hasCosmetic = hasCosmetic;
        }

        @Override
        public IItemHandlerModifiable getStacks() {
            return stacks;
        }

        @Override
        public IItemHandlerModifiable getCosmeticStacks() {
            return cosmetics;
        }
    }
}
