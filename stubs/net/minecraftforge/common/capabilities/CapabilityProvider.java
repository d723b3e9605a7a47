// Stand-in for Forge's CapabilityProvider (Forge can't be had here): only what this mod calls.
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/** A game object that gathers capabilities from AttachCapabilitiesEvent and saves the serializable ones. */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    @Nullable
    private Map<ResourceLocation, ICapabilityProvider> caps;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /** Posts AttachCapabilitiesEvent for this object, once. */
    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        if (caps != null) return;
        var event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        caps = new LinkedHashMap<>(event.getCapabilities());
    }

    private Map<ResourceLocation, ICapabilityProvider> caps() {
        gatherCapabilities();
        return caps;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        for (ICapabilityProvider p : caps().values()) {
            LazyOptional<T> found = p.getCapability(cap, side);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    /** The serializable capabilities' data by id, or null when there are none. */
    @Nullable
    @SuppressWarnings("unchecked")
    protected final CompoundTag serializeCaps() {
        CompoundTag out = new CompoundTag();
        boolean any = false;
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : caps().entrySet()) {
            if (e.getValue() instanceof ICapabilitySerializable<?> s) {
                out.m_128365_(e.getKey().toString(), ((ICapabilitySerializable<Tag>) s).serializeNBT());
                any = true;
            }
        }
        return any ? out : null;
    }

    /** Reads the serializable capabilities' data by id. */
    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : caps().entrySet()) {
            String key = e.getKey().toString();
            if (e.getValue() instanceof ICapabilitySerializable<?> s && tag.m_128441_(key)) {
                ((ICapabilitySerializable<Tag>) s).deserializeNBT(tag.m_128423_(key));
            }
        }
    }
}
