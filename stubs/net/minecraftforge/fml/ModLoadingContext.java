// Stand-in for Forge's ModLoadingContext (Forge can't be had here): only what this mod calls.
package net.minecraftforge.fml;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** What is being loaded: the container of the mod whose constructor runs. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private volatile ModContainer active;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /**
     * @throws IllegalStateException when no mod is being loaded
     */
    public ModContainer getActiveContainer() {
        ModContainer container = active;
        if (container == null) {
            throw new IllegalStateException("No mod is being loaded: call setActiveContainer first");
        }
        return container;
    }

    /** Set by whoever constructs a mod, before its constructor runs; null after. */
    public void setActiveContainer(@Nullable ModContainer container) {
        active = container;
    }

    /** Registers a config of the active mod in the file {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        String modId = getActiveContainer().getModId();
        registerConfig(type, spec, modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    /** Registers a config of the active mod in the named file. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        Objects.requireNonNull(spec, "spec");
        ModContainer container = getActiveContainer();
        container.addConfig(new ModConfig(type, spec, container.getModId(), fileName));
    }
}
