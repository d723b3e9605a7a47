// Stand-in for Forge's ModInfo (Forge can't be had here): only what this mod calls.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

import javax.annotation.Nullable;

/** What a mod declares about itself: id and version. */
public class ModInfo {
    private final String modId;
    private final String version;
    @Nullable
    private final ModFileInfo file;

    public ModInfo(String modId, String version, @Nullable Path root) {
        this.modId = modId;
        this.version = version;
        this.file = root == null ? null : new ModFileInfo(new ModFile(root));
    }

    public String getModId() {
        return modId;
    }

    /**
     * The mod's version. Forge gives a maven ArtifactVersion, of which this mod only reads
     * toString(); the plain string stands in for it.
     */
    public String getVersion() {
        return version;
    }

    /** The file the mod came from; null if not known. */
    @Nullable
    public ModFileInfo getOwningFile() {
        return file;
    }
}
