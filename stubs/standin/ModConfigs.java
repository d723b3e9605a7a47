// Part of the stand-in for Forge's mod loading (Forge can't be had here): loads the mods' config files.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Loads the configs the mods registered through ModLoadingContext into real TOML files, as Forge
 * does: COMMON ones at start from the config directory, SERVER ones with each world from its
 * serverconfig directory. A missing file is written with every default and comment; a file with
 * missing, invalid or unknown keys is corrected and written back.
 */
public final class ModConfigs {

    static {
        // Tables read from a file keep their keys' order too (the builder's option covers only the top level).
        Config.setInsertionOrderPreserved(true);
    }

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
