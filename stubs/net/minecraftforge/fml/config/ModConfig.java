// Stand-in for Forge's ModConfig (Forge can't be had here): only what this mod calls.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** A config registered by a mod: its spec and the file it is kept in. */
public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    /** The file name, relative to the config directory of its type. */
    public String getFileName() {
        return fileName;
    }

    /** COMMON: config/, loaded at start. SERVER: the world's serverconfig/, loaded with the world. */
    public enum Type {
        COMMON,
        SERVER
    }
}
