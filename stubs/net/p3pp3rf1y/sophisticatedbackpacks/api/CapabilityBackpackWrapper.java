// Stand-in for Sophisticated Backpacks' CapabilityBackpackWrapper (the mod can't be had here): only what this mod
// calls.
package net.p3pp3rf1y.sophisticatedbackpacks.api;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

/** The capability through which a backpack stack offers its wrapper. */
public final class CapabilityBackpackWrapper {
    private static final Capability<IStorageWrapper> BACKPACK_WRAPPER = CapabilityManager.get(new CapabilityToken<>() { });

    private CapabilityBackpackWrapper() {
    }

    public static Capability<IStorageWrapper> getCapabilityInstance() {
        return BACKPACK_WRAPPER;
    }
}
