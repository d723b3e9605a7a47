// Stand-in for Minecraft's HolderLookup (the game can't be had here): only what this mod calls.
package net.minecraft.core;

/** Looks up registry entries; the Provider gives one lookup per registry. */
public interface HolderLookup<T> extends HolderGetter<T> {
    /** All the registries' lookups. */
    interface Provider {
    }
}
