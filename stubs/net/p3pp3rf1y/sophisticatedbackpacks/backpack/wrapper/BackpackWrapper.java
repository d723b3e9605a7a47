// Stand-in for Sophisticated Backpacks' BackpackWrapper (the mod can't be had here): a backpack stack's view of its
// contents, which live in BackpackStorage under the contents uuid of the stack's tag.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

/** Offered by every backpack stack; a backpack gets its contents uuid the first time its inventory is asked for. */
public final class BackpackWrapper implements IStorageWrapper, ICapabilityProvider {
    private final ItemStack backpack;
    private final LazyOptional<IStorageWrapper> self = LazyOptional.of(() -> this);

    public BackpackWrapper(ItemStack backpack) {
        this.backpack = backpack;
    }

    @Override
    public InventoryHandler getInventoryHandler() {
        if (!backpack.m_41784_().m_128403_("contentsUuid")) backpack.m_41784_().m_128362_("contentsUuid", UUID.randomUUID());
        return BackpackStorage.get().inventory(backpack.m_41783_().m_128342_("contentsUuid"));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == CapabilityBackpackWrapper.getCapabilityInstance() ? self.cast() : LazyOptional.empty();
    }
}
