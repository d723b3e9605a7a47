// Stand-in for Minecraft's DimensionDataStorage (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** The saved data of a world, each in data/NAME.dat. */
public class DimensionDataStorage {
    private final File folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File folder) {
        this.folder = folder;
    }

    /** computeIfAbsent(load, create, name) */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        synchronized (cache) {
            SavedData data = cache.get(name);
            if (data == null) {
                File file = new File(folder, name + ".dat");
                if (file.exists()) {
                    try {
                        // The tag is used as read, with none of the data-version upgrading
                        // Minecraft applies.
                        data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
                    } catch (IOException e) {
                        // A read error throws here, while Minecraft logs it and creates fresh
                        // data.
                        throw new UncheckedIOException("could not read " + file, e);
                    }
                } else {
                    data = create.get();
                }
                cache.put(name, data);
            }
            return (T) data;
        }
    }

    /** save: writes every dirty entry */
    public void m_78151_() {
        synchronized (cache) {
            cache.forEach((name, data) -> data.m_77757_(new File(folder, name + ".dat")));
        }
    }
}
