// Stand-in for Forge's ModFile (Forge can't be had here): only what this mod calls.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

/** A mod's file: a jar (or directory) whose root holds the mod's resources. */
public class ModFile {
    private final Path root;

    ModFile(Path root) {
        this.root = root;
    }

    /** The path of a resource in the file, e.g. "assets/mymod/lang/en_us.json"; it may not exist. */
    public Path findResource(String... path) {
        Path found = root;
        for (String part : path) {
            found = found.resolve(part);
        }
        return found;
    }
}
