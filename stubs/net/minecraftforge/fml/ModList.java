// Stand-in for Forge's ModList (Forge can't be had here): only what this mod calls.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

/**
 * The loaded mods. Nothing is loaded until declared with {@link #add}, which whoever starts the game
 * calls for every mod it has (this one and any other mod it pretends is installed).
 */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * Declares a mod loaded (replacing one declared before with the same id).
     *
     * @param root where the mod's files are (its jar's root or a directory), or null if unknown
     * @return the mod's container, to pass to ModLoadingContext#setActiveContainer while the mod is made
     */
    public ModContainer add(String modId, String version, @Nullable Path root) {
        ModContainer container = new ModContainer(new ModInfo(modId, version, root));
        mods.put(modId, container);
        return container;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** The file of a loaded mod; null if the mod is not loaded or was declared without a root. */
    @Nullable
    public ModFileInfo getModFileById(String modId) {
        ModContainer container = mods.get(modId);
        return container == null ? null : container.getModInfo().getOwningFile();
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        mods.forEach(action);
    }
}
