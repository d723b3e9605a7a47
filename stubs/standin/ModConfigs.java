// Part of the stand-in for Forge's mod loading (Forge can't be had here): loads the mods' config files.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Loads the configs the mods registered through ModLoadingContext into real TOML files, as Forge
 * does: COMMON ones at start from the config directory, SERVER ones with each world from its
 * serverconfig directory. A missing file is written with every default and comment; a file with
 * missing, invalid or unknown keys is corrected and written back. While a file is loaded, a change
 * of it on disk is read again and corrected the same way (Forge's config watcher).
 */
public final class ModConfigs {

    static {
        // Tables read from a file keep their keys' order too (the builder's option covers only the top level).
        Config.setInsertionOrderPreserved(true);
    }

    /** What to do when a watched file changes, by its path. */
    private static final Map<Path, Runnable> watched = new ConcurrentHashMap<>();
    private static WatchService watcher;

    private ModConfigs() {
    }

    /** Loads every COMMON config from configDir/<its file name>. */
    public static void loadCommon(Path configDir) {
        load(ModConfig.Type.COMMON, configDir);
    }

    /** Loads every SERVER config from serverConfigDir (the world's serverconfig directory)/<its file name>. */
    public static void loadServer(Path serverConfigDir) {
        load(ModConfig.Type.SERVER, serverConfigDir);
    }

    /** Detaches the SERVER configs when the world closes: reading them throws again until the next load. */
    public static void unloadServer() {
        for (ModConfig config : registered(ModConfig.Type.SERVER)) {
            config.getSpec().setConfig(null);
        }
    }

    private static void load(ModConfig.Type type, Path dir) {
        for (ModConfig config : registered(type)) {
            Path file = dir.resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                    .sync()
                    .preserveInsertionOrder()
                    .writingMode(WritingMode.REPLACE)
                    .build();
            data.load();
            config.getSpec().setConfig(data);
            watch(file, () -> reload(config.getSpec(), data));
        }
    }

    /** Reads a changed file again, unless its config was detached meanwhile. */
    private static void reload(ForgeConfigSpec spec, CommentedFileConfig data) {
        // The spec's lock keeps readers from seeing it half loaded.
        synchronized (spec) {
            if (spec.isLoaded()) {
                data.load();
                spec.setConfig(data);
            }
        }
    }

    /** Runs onChange on a daemon thread after each change of file (one thread watches every file). */
    private static synchronized void watch(Path file, Runnable onChange) {
        try {
            if (watcher == null) {
                watcher = FileSystems.getDefault().newWatchService();
                Thread thread = new Thread(ModConfigs::watchFiles, "Config watcher");
                thread.setDaemon(true);
                thread.start();
            }
            // Written in place, or written beside it and moved over it.
            file.getParent().register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        watched.put(file, onChange);
    }

    private static void watchFiles() {
        try {
            while (true) {
                WatchKey key = watcher.take();
                // A file is written over in steps (emptied, then written); read it once they are done.
                Thread.sleep(100);
                for (WatchEvent<?> event : key.pollEvents()) {
                    Runnable onChange = watched.get(((Path) key.watchable()).resolve((Path) event.context()));
                    try {
                        if (onChange != null) {
                            onChange.run();
                        }
                    } catch (RuntimeException e) {
                        // A file that does not parse is reported; the next change reads it again.
                        e.printStackTrace();
                    }
                }
                key.reset();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static List<ModConfig> registered(ModConfig.Type type) {
        List<ModConfig> found = new ArrayList<>();
        ModList.get().forEachModContainer((id, container) -> container.getConfigs().stream()
                .filter(c -> c.getType() == type)
                .forEach(found::add));
        return found;
    }
}
