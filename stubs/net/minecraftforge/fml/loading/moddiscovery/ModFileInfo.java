// Stand-in for Forge's ModFileInfo (Forge can't be had here): only what this mod calls.
package net.minecraftforge.fml.loading.moddiscovery;

/** The description of a mod file. */
public class ModFileInfo {
    private final ModFile file;

    ModFileInfo(ModFile file) {
        this.file = file;
    }

    public ModFile getFile() {
        return file;
    }
}
