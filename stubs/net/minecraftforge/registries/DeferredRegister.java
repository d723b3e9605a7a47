// Stand-in for Forge's DeferredRegister (Forge can't be had here): only what this mod calls.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/** Values of one mod for one registry, made and registered when that registry's RegisterEvent runs. */
public final class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modId;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>((ForgeRegistry<B>) registry, modId);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<T> obj = new RegistryObject<>(new ResourceLocation(modId, name));
        entries.put(obj, supplier);
        return (RegistryObject<I>) obj;
    }

    /** Registers the values when the mod bus posts this registry's RegisterEvent. */
    public void register(IEventBus modBus) {
        modBus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, event -> {
            if (event.getRegistry() != registry) return;
            entries.forEach((obj, supplier) -> obj.fill(registry.register(obj.getId(), supplier.get())));
        });
    }
}
