// Stand-in for Minecraft's RegistryAccess (the game can't be had here): only what this mod calls.
package net.minecraft.core;

/** The server's registries. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The one set of registries of the stand-in (Forge's). */
    RegistryAccess EMPTY = new RegistryAccess() { };
}
