// Stand-in for Forge's ModContainer (Forge can't be had here): only what this mod calls.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

/** A loaded mod: its info, its own event bus and the configs it registered. Made by ModList#add. */
public class ModContainer {
    private final ModInfo info;
    private final IEventBus eventBus = new EventBus();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    ModContainer(ModInfo info) {
        this.info = info;
    }

    public String getModId() {
        return info.getModId();
    }

    public ModInfo getModInfo() {
        return info;
    }

    /** The mod's event bus, for loading events such as registration and client setup. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public void addConfig(ModConfig config) {
        configs.add(config);
    }

    /** The configs registered through ModLoadingContext#registerConfig, in order. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
