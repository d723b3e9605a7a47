// Stand-in for Minecraft's HolderGetter (the game can't be had here): only what this mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Looks up registry entries by id. */
public interface HolderGetter<T> {
    /** The entry of this id, if registered. */
    Optional<T> lookup(ResourceLocation id);
}
